/*
 * Named DtoList type for FirmwareVersionDto items; the list goes straight to DtoList.
 */
package com.mivaza.api.client.model.repository;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class FirmwareVersionsListDto extends DtoList<FirmwareVersionDto> {

    public FirmwareVersionsListDto(List<FirmwareVersionDto> items) {
        super(items);
    }
}
