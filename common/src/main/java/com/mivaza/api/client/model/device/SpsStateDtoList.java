/*
 * Typed list of state DTOs; the base constructor copies the given items.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class SpsStateDtoList extends DtoList<SpsStateDto> {

    public SpsStateDtoList(List<SpsStateDto> items) {
        super(items);
    }
}
