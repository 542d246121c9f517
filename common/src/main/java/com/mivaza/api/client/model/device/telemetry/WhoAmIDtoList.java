/*
 * Named DtoList type for WhoAmIDto reports; items go straight to the DtoList constructor.
 */
package com.mivaza.api.client.model.device.telemetry;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class WhoAmIDtoList extends DtoList<WhoAmIDto> {

    public WhoAmIDtoList(List<WhoAmIDto> items) {
        super(items);
    }
}
