/*
 * Holds one who-am-I report: string identifiers, version strings, several small numeric readings
 * held in Java byte and short fields, and message and job bookkeeping. Like the daily telemetry
 * record it is made only through its nested WhoAmIDtoBuilder: setters chain in any order, and
 * createWhoAmIDto hands the builder to a private constructor that copies each field across. No
 * field is checked or defaulted, so anything unset reads as null, 0 or false. Because byte and
 * short are signed in Java, readings above 127 or 32767 read back negative.
 */
package com.mivaza.api.client.model.device.telemetry;

import java.util.Date;

public class WhoAmIDto {

    private String id;

    private String iccid;

    private String msisdn;

    private String gatewayId;

    private String panelId;

    private String batteryId;

    /**
     * A single signed byte, while the software version in the next field is a free string.
     */
    private byte iduHwVersion;

    private String iduSwVersion;

    private String panelVersion;

    private String batteryVersion;

    /**
     * Signed byte, range -128 to 127: a source byte 0xFF reads back as -1, and
     * Byte.toUnsignedInt(getSoc()) returns 255 when an unsigned reading is wanted.
     */
    private byte soc;

    /**
     * Signed short, -32768 to 32767: a value of 40000 cast to short arrives as -25536, and
     * Short.toUnsignedInt turns it back into 40000.
     */
    private short lac;

    /**
     * Same signed short range and conversion as lac.
     */
    private short cellId;

    /**
     * Signed byte; (byte) 200 reads as -56.
     */
    private byte rssi;

    /**
     * A short counter: one more than 32767 wraps to -32768.
     */
    private short numberOfSmsReceivedFromReset;

    /**
     * Signed byte; nothing here checks it against a set of modes.
     */
    private byte operationMode;

    /**
     * Full int, unlike the narrower readings above.
     */
    private int messageId;

    /**
     * Date object kept by reference, so changes made to it later also show in this report.
     */
    private Date creationDate;

    /**
     * Boxed: null means not set, and unboxing a null into a long throws NullPointerException.
     */
    private Long spsId;

    /**
     * False unless setIsBurst(true) was called.
     */
    private boolean isBurst;

    private Long jobId;

    /**
     * Private, so createWhoAmIDto is the only way to build a report; the copy makes the report
     * independent of later setter calls, except through the shared Date.
     */
    private WhoAmIDto(WhoAmIDtoBuilder builder) {
        this.id = builder.id;
        this.iccid = builder.iccid;
        this.msisdn = builder.msisdn;
        this.gatewayId = builder.gatewayId;
        this.panelId = builder.panelId;
        this.batteryId = builder.batteryId;
        this.iduHwVersion = builder.iduHwVersion;
        this.iduSwVersion = builder.iduSwVersion;
        this.panelVersion = builder.panelVersion;
        this.batteryVersion = builder.batteryVersion;
        this.soc = builder.soc;
        this.lac = builder.lac;
        this.cellId = builder.cellId;
        this.rssi = builder.rssi;
        this.numberOfSmsReceivedFromReset = builder.numberOfSmsReceivedFromReset;
        this.operationMode = builder.operationMode;
        this.messageId = builder.messageId;
        this.creationDate = builder.creationDate;
        this.spsId = builder.spsId;
        this.isBurst = builder.isBurst;
        this.jobId = builder.jobId;
    }

    public String getId() {
        return id;
    }

    public String getIccid() {
        return iccid;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public String getPanelId() {
        return panelId;
    }

    public String getBatteryId() {
        return batteryId;
    }

    public byte getIduHwVersion() {
        return iduHwVersion;
    }

    public String getIduSwVersion() {
        return iduSwVersion;
    }

    public String getPanelVersion() {
        return panelVersion;
    }

    public String getBatteryVersion() {
        return batteryVersion;
    }

    public byte getSoc() {
        return soc;
    }

    public short getLac() {
        return lac;
    }

    public short getCellId() {
        return cellId;
    }

    public byte getRssi() {
        return rssi;
    }

    public short getNumberOfSmsReceivedFromReset() {
        return numberOfSmsReceivedFromReset;
    }

    public byte getOperationMode() {
        return operationMode;
    }

    public int getMessageId() {
        return messageId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Long getSpsId() {
        return spsId;
    }

    public boolean getIsBurst() {
        return isBurst;
    }

    /**
     * Null when setJobId was not called.
     */
    public Long getJobId() {
        return jobId;
    }

    /**
     * One builder can create several reports; each is a snapshot of the builder's fields at that
     * call.
     */
    public static class WhoAmIDtoBuilder {

        private String id;

        private String iccid;

        private String msisdn;

        private String gatewayId;

        private String panelId;

        private String batteryId;

        private byte iduHwVersion;

        private String iduSwVersion;

        private String panelVersion;

        private String batteryVersion;

        private byte soc;

        private short lac;

        private short cellId;

        private byte rssi;

        private short numberOfSmsReceivedFromReset;

        private byte operationMode;

        private int messageId;

        private Date creationDate;

        private Long spsId;

        private boolean isBurst;

        private Long jobId;

        public WhoAmIDtoBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public WhoAmIDtoBuilder setIccid(String iccid) {
            this.iccid = iccid;
            return this;
        }

        public WhoAmIDtoBuilder setMsisdn(String msisdn) {
            this.msisdn = msisdn;
            return this;
        }

        public WhoAmIDtoBuilder setGatewayId(String gatewayId) {
            this.gatewayId = gatewayId;
            return this;
        }

        public WhoAmIDtoBuilder setPanelId(String panelId) {
            this.panelId = panelId;
            return this;
        }

        public WhoAmIDtoBuilder setBatteryId(String batteryId) {
            this.batteryId = batteryId;
            return this;
        }

        public WhoAmIDtoBuilder setIduHwVersion(byte iduHwVersion) {
            this.iduHwVersion = iduHwVersion;
            return this;
        }

        public WhoAmIDtoBuilder setIduSwVersion(String iduSwVersion) {
            this.iduSwVersion = iduSwVersion;
            return this;
        }

        public WhoAmIDtoBuilder setPanelVersion(String panelVersion) {
            this.panelVersion = panelVersion;
            return this;
        }

        public WhoAmIDtoBuilder setBatteryVersion(String batteryVersion) {
            this.batteryVersion = batteryVersion;
            return this;
        }

        public WhoAmIDtoBuilder setSoc(byte soc) {
            this.soc = soc;
            return this;
        }

        /**
         * Takes a short, so an int value needs a cast that keeps only the low 16 bits, as in the
         * 40000 example at the field.
         */
        public WhoAmIDtoBuilder setLac(short lac) {
            this.lac = lac;
            return this;
        }

        public WhoAmIDtoBuilder setCellId(short cellId) {
            this.cellId = cellId;
            return this;
        }

        public WhoAmIDtoBuilder setRssi(byte rssi) {
            this.rssi = rssi;
            return this;
        }

        public WhoAmIDtoBuilder setNumberOfSmsReceivedFromReset(short numberOfSmsReceivedFromReset) {
            this.numberOfSmsReceivedFromReset = numberOfSmsReceivedFromReset;
            return this;
        }

        public WhoAmIDtoBuilder setOperationMode(byte operationMode) {
            this.operationMode = operationMode;
            return this;
        }

        public WhoAmIDtoBuilder setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public WhoAmIDtoBuilder setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public WhoAmIDtoBuilder setSpsId(Long spsId) {
            this.spsId = spsId;
            return this;
        }

        public WhoAmIDtoBuilder setIsBurst(boolean isBurst) {
            this.isBurst = isBurst;
            return this;
        }

        public WhoAmIDtoBuilder setJobId(Long jobId) {
            this.jobId = jobId;
            return this;
        }

        /**
         * Returns a new report on every call.
         */
        public WhoAmIDto createWhoAmIDto() {
            return new WhoAmIDto(this);
        }
    }
}
