/*
 * Maps a named configuration property to the lms_properties table, with the value and description
 * in TEXT columns.
 */
package com.mivaza.dal.dao.model;

import com.mivaza.dal.common.BasicEntity;
import com.mivaza.dal.dao.model.common.LMSProperty;

import javax.persistence.Column;
import javax.persistence.Table;

@javax.persistence.Entity
@Table(name = "lms_properties")
public class LMSPropertyImpl extends BasicEntity implements LMSProperty {

    /**
     * The name is non-null and unique, so getPropertyByName finds at most one row. Saving a second
     * property with an existing name fails at the database.
     */
    @Column(nullable = false, unique = true)
    private String name;
    @Column(columnDefinition = "TEXT")
    private String value;
    @Column(columnDefinition = "TEXT")
    private String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }
}
