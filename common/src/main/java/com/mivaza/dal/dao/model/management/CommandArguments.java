package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.Entity;

import java.util.Date;

/**
 * The arguments of a job, with the values its sub-jobs are matched by: destination (unit phone),
 * security token (the request IV) and the medium message id.
 */
public interface CommandArguments extends Entity {

    Date getCreationDate();

    Date getUpdateDate();

    boolean hasArguments();

    /**
     * The live argument map: changes to it are saved with the job.
     */
    CommandArgumentsMap getArguments();

    String getArgument(String key);

    /**
     * Puts the argument, replacing any value under that key.
     */
    void addArgument(String key, String value);

    String getDestinationId();

    void setDestinationId(String destinationId);

    void setUnitSerial(String unitSerial);

    void setSecurityToken(String securityToken);

    void setMessageId(String messageId);

    void setJob(Job job);

    /**
     * A new, unsaved copy of every value except the id and the job.
     */
    CommandArguments clone();

    /**
     * Puts every argument of src into this instance.
     */
    void copyFrom(CommandArguments src);
}
