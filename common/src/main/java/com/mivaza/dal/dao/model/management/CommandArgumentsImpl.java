/*
 * Persistent argument set of one job, mapped to command_arguments, holding a string key-value map
 * in its own table plus fields used to match sub-jobs. The arguments row owns the one-to-one job
 * link through a unique job_id. The map-changing methods stamp updateDate, while the plain setters
 * do not. clone and copyFrom carry values between instances without sharing the job or the id.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.BasicEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@javax.persistence.Entity
@Table(name = "command_arguments")
public class CommandArgumentsImpl extends BasicEntity implements CommandArguments {

    /**
     * Both dates start as the same instant, taken when the object is constructed, so a loaded row
     * replaces them with stored values.
     */
    private Date creationDate = new Date();
    private Date updateDate = creationDate;
    /**
     * Loaded eagerly by a separate select, with one command_argument_values row per key. Values
     * are TEXT so long arguments fit.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @CollectionTable(name = "command_argument_values", joinColumns = @JoinColumn(name = "command_arguments_id"))
    @MapKeyColumn(name = "arg_key")
    @Column(name = "arg_value", columnDefinition = "TEXT")
    private Map<String, String> arguments = new HashMap<>();
    /**
     * Owning side of the link, as JobImpl.commandArguments is mappedBy this field. The unique
     * job_id allows one argument set per job.
     */
    @OneToOne(targetEntity = JobImpl.class)
    @JoinColumn(name = "job_id", unique = true)
    private Job job;
    private String execType;
    private String destinationId;
    private String unitSerial;
    private String securityToken;
    private String messageId;

    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public Date getUpdateDate() {
        return updateDate;
    }

    @Override
    public boolean hasArguments() {
        return !arguments.isEmpty();
    }

    /**
     * Wraps the live map without copying it, so edits through getArgMap are saved. Such edits do
     * not update updateDate, unlike addArgument.
     */
    @Override
    public CommandArgumentsMap getArguments() {
        return new CommandArgumentsMap(arguments);
    }

    /**
     * Replaces the arguments with a copy of the given ones.
     */
    public void setArguments(CommandArgumentsMap arguments) {
        // Copies the given map, so later changes to the caller's map do not reach this entity.
        this.arguments = new HashMap<>(arguments.getArgMap());
        updateDate = new Date();
    }

    @Override
    public String getArgument(String key) {
        return arguments.get(key);
    }

    @Override
    public void addArgument(String key, String value) {
        arguments.put(key, value);
        updateDate = new Date();
    }

    @Override
    public void copyFrom(CommandArguments src) {
        arguments.putAll(src.getArguments().getArgMap());
        updateDate = new Date();
    }

    public void setExecType(String execType) {
        this.execType = execType;
    }

    @Override
    public String getDestinationId() {
        return destinationId;
    }

    @Override
    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    @Override
    public void setUnitSerial(String unitSerial) {
        this.unitSerial = unitSerial;
    }

    @Override
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    @Override
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void setJob(Job job) {
        this.job = job;
    }

    @Override
    public CommandArguments clone() {
        CommandArgumentsImpl copy = new CommandArgumentsImpl();
        copy.arguments.putAll(arguments);
        copy.execType = execType;
        copy.destinationId = destinationId;
        copy.unitSerial = unitSerial;
        copy.securityToken = securityToken;
        copy.messageId = messageId;
        return copy;
    }
}
