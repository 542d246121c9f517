/*
 * Contract for reading and writing one WHO_AM_I report: SIM numbers, gateway, panel and battery
 * identifiers, component versions, charge and radio readings, an SMS counter, operation mode,
 * messageIv, creation date, the owning unit and the job.
 */
package com.mivaza.dal.dao.model.telemetry;

import com.mivaza.dal.common.Entity;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.management.Job;

import java.util.Date;

/**
 * A WHO_AM_I response of a unit; job is null for a response the unit sent on its own.
 */
public interface WhoAmI extends Entity {

    String getIccid();

    void setIccid(String iccid);

    String getMsisdn();

    void setMsisdn(String msisdn);

    String getGatewayId();

    void setGatewayId(String gatewayId);

    String getPanelId();

    void setPanelId(String panelId);

    String getBatteryId();

    void setBatteryId(String batteryId);

    /**
     * Numeric readings use byte and short, so each holds only a signed range: byte -128..127 and
     * short -32768..32767. Callers narrow wider values before setting them.
     */
    byte getIduHwVersion();

    void setIduHwVersion(byte iduHwVersion);

    String getIduSwVersion();

    void setIduSwVersion(String iduSwVersion);

    String getPanelVersion();

    void setPanelVersion(String panelVersion);

    String getBatteryVersion();

    void setBatteryVersion(String batteryVersion);

    byte getSoc();

    void setSoc(byte soc);

    short getLac();

    void setLac(short lac);

    short getCellId();

    void setCellId(short cellId);

    byte getRssi();

    void setRssi(byte rssi);

    short getNumberOfSmsReceivedSinceReset();

    void setNumberOfSmsReceivedSinceReset(short numberOfSmsReceivedSinceReset);

    byte getOperationMode();

    void setOperationMode(byte operationMode);

    int getMessageIv();

    void setMessageIv(int messageIv);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Unit getUnit();

    void setUnit(Unit unit);

    Job getJob();

    void setJob(Job job);
}
