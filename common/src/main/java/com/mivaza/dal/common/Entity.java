package com.mivaza.dal.common;

/**
 * Common supertype of every persistent entity.
 */
public interface Entity {

    Long getId();
}
