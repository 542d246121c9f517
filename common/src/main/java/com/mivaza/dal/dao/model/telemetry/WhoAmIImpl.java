/*
 * JPA entity in table who_am_i that holds one WHO_AM_I report as plain fields. It has a required
 * link to its UnitImpl and an optional link to a JobImpl. Every interface method is a direct get
 * or set of its field, with no conversion or checking. Many readings are narrow signed primitives,
 * and every primitive field reads 0 when never set.
 */
package com.mivaza.dal.dao.model.telemetry;

import com.mivaza.dal.common.BasicEntity;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;

import java.util.Date;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "who_am_i")
public class WhoAmIImpl extends BasicEntity implements WhoAmI {

    /**
     * Identifiers and version strings are stored as given, with no trimming or format check, and a
     * string never set stays null.
     */
    private String iccid;
    private String msisdn;
    private String gatewayId;
    private String panelId;
    private String batteryId;
    /**
     * Java's byte is signed, so a raw reading above 127 that is cast and set here reads back
     * negative: 200 becomes -56. iduHwVersion, soc, rssi and operationMode all share this
     * -128..127 range.
     */
    private byte iduHwVersion;
    private String iduSwVersion;
    private String panelVersion;
    private String batteryVersion;
    private byte soc;
    /**
     * lac, cellId and numberOfSmsReceivedSinceReset are shorts with the range -32768..32767. A
     * count of 40,000 cast to short reads back as -25,536.
     */
    private short lac;
    private short cellId;
    private byte rssi;
    private short numberOfSmsReceivedSinceReset;
    private byte operationMode;
    /**
     * A plain int that defaults to 0, so an unset value cannot be told apart from a reported 0.
     */
    private int messageIv;
    /**
     * Set by the caller; nothing in this class fills it in on insert.
     */
    private Date creationDate;
    /**
     * unit_id is non-null, so setUnit must be called before the record is inserted, or the insert
     * is rejected on that column.
     */
    @ManyToOne(targetEntity = UnitImpl.class)
    @JoinColumn(name = "unit_id", nullable = false)
    private Unit unit;
    /**
     * job_id allows null, and getJob returns null for records stored without a job.
     */
    @ManyToOne(targetEntity = JobImpl.class)
    @JoinColumn(name = "job_id")
    private Job job;

    @Override
    public String getIccid() {
        return iccid;
    }

    @Override
    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    @Override
    public String getMsisdn() {
        return msisdn;
    }

    @Override
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public String getGatewayId() {
        return gatewayId;
    }

    @Override
    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    @Override
    public String getPanelId() {
        return panelId;
    }

    @Override
    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    @Override
    public String getBatteryId() {
        return batteryId;
    }

    @Override
    public void setBatteryId(String batteryId) {
        this.batteryId = batteryId;
    }

    @Override
    public byte getIduHwVersion() {
        return iduHwVersion;
    }

    @Override
    public void setIduHwVersion(byte iduHwVersion) {
        this.iduHwVersion = iduHwVersion;
    }

    @Override
    public String getIduSwVersion() {
        return iduSwVersion;
    }

    @Override
    public void setIduSwVersion(String iduSwVersion) {
        this.iduSwVersion = iduSwVersion;
    }

    @Override
    public String getPanelVersion() {
        return panelVersion;
    }

    @Override
    public void setPanelVersion(String panelVersion) {
        this.panelVersion = panelVersion;
    }

    @Override
    public String getBatteryVersion() {
        return batteryVersion;
    }

    @Override
    public void setBatteryVersion(String batteryVersion) {
        this.batteryVersion = batteryVersion;
    }

    @Override
    public byte getSoc() {
        return soc;
    }

    @Override
    public void setSoc(byte soc) {
        this.soc = soc;
    }

    @Override
    public short getLac() {
        return lac;
    }

    @Override
    public void setLac(short lac) {
        this.lac = lac;
    }

    @Override
    public short getCellId() {
        return cellId;
    }

    @Override
    public void setCellId(short cellId) {
        this.cellId = cellId;
    }

    @Override
    public byte getRssi() {
        return rssi;
    }

    @Override
    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    @Override
    public short getNumberOfSmsReceivedSinceReset() {
        return numberOfSmsReceivedSinceReset;
    }

    @Override
    public void setNumberOfSmsReceivedSinceReset(short numberOfSmsReceivedSinceReset) {
        this.numberOfSmsReceivedSinceReset = numberOfSmsReceivedSinceReset;
    }

    @Override
    public byte getOperationMode() {
        return operationMode;
    }

    @Override
    public void setOperationMode(byte operationMode) {
        this.operationMode = operationMode;
    }

    @Override
    public int getMessageIv() {
        return messageIv;
    }

    @Override
    public void setMessageIv(int messageIv) {
        this.messageIv = messageIv;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    @Override
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public void setJob(Job job) {
        this.job = job;
    }
}
