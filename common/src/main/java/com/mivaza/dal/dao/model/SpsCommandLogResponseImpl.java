/*
 * Persistent log row for one raw SPS command response from a unit, mapped to the
 * sps_command_response_logs table. The full constructor sets every value and the class has no
 * setters, so a row keeps the values it was built with. Each getter returns its stored field as
 * is.
 */
package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Table;

/**
 * Built by SpsCmdLogBuilder.responseBuilder().
 */
@javax.persistence.Entity
@Table(name = "sps_command_response_logs")
public class SpsCommandLogResponseImpl extends BasicEntity implements SpsCommandLogResponse {

    private String errorCode;
    private String errorMessage;
    private String unitPhone;
    private Long responseIv;
    @Column(length = 4096)
    private Byte[] responseRawData;
    private Date creationDate;

    /**
     * JPA needs a no-argument constructor to load rows. Keeping it protected steers other code to
     * the full constructor.
     */
    protected SpsCommandLogResponseImpl() {
    }

    /**
     * Stores each value as given, nulls included. The raw data array and the date are kept by
     * reference, not copied, so later changes to them by the caller show through the getters.
     */
    public SpsCommandLogResponseImpl(String errorCode, String errorMessage, String unitPhone, Long responseIv,
            Byte[] responseRawData, Date creationDate) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.unitPhone = unitPhone;
        this.responseIv = responseIv;
        this.responseRawData = responseRawData;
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
    public String getUnitPhone() {
        return unitPhone;
    }

    @Override
    public Long getResponseIv() {
        return responseIv;
    }

    @Override
    public Byte[] getResponseRawData() {
        return responseRawData;
    }

    @Override
    public Date getCreationDate() {
        return creationDate;
    }
}
