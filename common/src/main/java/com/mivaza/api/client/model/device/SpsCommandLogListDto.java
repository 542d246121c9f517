/*
 * Typed list of command log DTOs; the base constructor copies the items it is given.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class SpsCommandLogListDto extends DtoList<SpsCommandLogDto> {

    public SpsCommandLogListDto(List<SpsCommandLogDto> items) {
        super(items);
    }
}
