/*
 * Maps an SPS command request log to the sps_command_request_logs table. The class has no setters,
 * so every field is set once through the public constructor and is only read afterwards.
 */
package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * Built by SpsCmdLogBuilder.requestBuilder().
 */
@javax.persistence.Entity
@Table(name = "sps_command_request_logs")
public class SpsCommandLogRequestImpl extends BasicEntity implements SpsCommandLogRequest {

    private String errorCode;
    private String errorMessage;
    private long jobId;
    private String unitPhone;
    private Long requestIv;
    /**
     * The raw data is held as boxed Byte values, with a declared column length of 4096.
     */
    @Column(length = 4096)
    private Byte[] requestRawData;
    private Date creationDate;

    /**
     * The no-argument constructor lets Hibernate instantiate the class when it loads rows.
     */
    protected SpsCommandLogRequestImpl() {
    }

    /**
     * The id stays null until the entity is saved, because the database assigns it on insert.
     */
    public SpsCommandLogRequestImpl(String errorCode, String errorMessage, long jobId, String unitPhone, Long requestIv,
            Byte[] requestRawData, Date creationDate) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.jobId = jobId;
        this.unitPhone = unitPhone;
        this.requestIv = requestIv;
        this.requestRawData = requestRawData;
        this.creationDate = creationDate;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public long getJobId() {
        return jobId;
    }

    @Override
    public String getUnitPhone() {
        return unitPhone;
    }

    @Override
    public Long getRequestIv() {
        return requestIv;
    }

    @Override
    public Byte[] getRequestRawData() {
        return requestRawData;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public String toString() {
        // The raw data and error fields are left out to keep the text short. The id reads null
        // before insert.
        return "SpsCommandLogRequest[id=" + getId() + ", jobId=" + jobId + ", unitPhone=" + unitPhone
                + ", requestIv=" + requestIv + "]";
    }
}
