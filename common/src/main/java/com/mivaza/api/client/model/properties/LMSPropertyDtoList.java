/*
 * Named DtoList type for LMSPropertyDto items, passed straight to DtoList.
 */
package com.mivaza.api.client.model.properties;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class LMSPropertyDtoList extends DtoList<LMSPropertyDto> {

    public LMSPropertyDtoList(List<LMSPropertyDto> items) {
        super(items);
    }
}
