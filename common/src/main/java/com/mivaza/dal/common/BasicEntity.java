/*
 * Gives every entity a Long id that the database assigns on insert, so it stays null until then,
 * and a toString built from the runtime class name and that id.
 */
package com.mivaza.dal.common;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base of the entity classes: a database generated id.
 */
@MappedSuperclass
public abstract class BasicEntity implements Entity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + "]";
    }
}
