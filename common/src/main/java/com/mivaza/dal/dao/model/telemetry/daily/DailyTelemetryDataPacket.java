package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.Entity;

import java.util.Date;

/**
 * The data of one hour of a daily telemetry record.
 */
public interface DailyTelemetryDataPacket extends Entity {

    Date getStartTime();

    Date getEndTime();

    boolean isPartialData();

    int getPanelGeneratedPower();

    int getUserLoadPower();

    int getStateOfCharge();
}
