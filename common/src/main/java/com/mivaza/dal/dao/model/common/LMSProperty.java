package com.mivaza.dal.dao.model.common;

import com.mivaza.dal.common.Entity;

/**
 * A named configuration property stored in the database.
 */
public interface LMSProperty extends Entity {

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);

    String getDescription();

    void setDescription(String description);
}
