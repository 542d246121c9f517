package com.mivaza.dal.dao.model.telemetry.daily;

import com.mivaza.dal.common.Entity;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.management.Job;

import java.util.Date;
import java.util.Set;

/**
 * A daily telemetry record of a unit (written as DailyTelemetryImpl); job is null for a record the
 * unit sent on its own.
 */
public interface Daily extends Entity {

    Date getTelemetryTimeStamp();

    int getCreditMinutes();

    int getOnTime();

    int getStandbyTime();

    int getNoReceptionTime();

    int getCriticalEventsCounter();

    int getKeyPressCounter();

    int getAverageCellularReception();

    int getCellularReceptionChangesSum();

    int getMaxTemperature();

    short getChargingStatus();

    int getMaxCurrentPanel();

    int getMaxCurrentLoad();

    int getMaxCurrentBattery();

    double getMaxVoltPanel();

    double getMaxVoltLoad();

    double getMaxVoltBattery();

    int getBatteryCycles();

    int getStateOfHealth();

    int getNumberOfSmsReceived();

    Set<DailyTelemetryDataPacket> getDataPackets();

    int getSecurityToken();

    Date getCreationDate();

    Unit getUnit();

    Job getJob();
}
