package com.mivaza.api.clients.model;

/**
 * System status: the uptime text and the result of the status checks.
 */
public class SystemStatusDto {

    private String uptime;
    private String status;

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
