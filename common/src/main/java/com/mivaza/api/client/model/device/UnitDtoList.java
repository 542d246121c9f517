/*
 * Typed list of unit DTOs; the base constructor copies the items.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class UnitDtoList extends DtoList<UnitDto> {

    public UnitDtoList(List<UnitDto> items) {
        super(items);
    }
}
