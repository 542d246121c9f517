/*
 * Gives the DtoList of DailyTelemetryDto records its own named type, passing items straight to
 * DtoList.
 */
package com.mivaza.api.client.model.device.telemetry;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class DailyTelemetryDtoList extends DtoList<DailyTelemetryDto> {

    public DailyTelemetryDtoList(List<DailyTelemetryDto> items) {
        super(items);
    }
}
