/*
 * Keeps the id, creation date and update date for subclasses, set either through the
 * three-argument constructor or copied from a builder.
 */
package com.mivaza.api.client.model;

import java.util.Date;

/**
 * Id and dates shared by the API DTOs, with the builder part that sets them.
 */
public abstract class BaseDto {

    private String id;

    private Date creationDate;

    private Date updateDate;

    protected BaseDto(String id, Date creationDate, Date updateDate) {
        this.id = id;
        this.creationDate = creationDate;
        this.updateDate = updateDate;
    }

    /**
     * Reads the builder's private fields directly, which works because the builder is nested in
     * this class.
     */
    protected BaseDto(Builder<?> builder) {
        this(builder.id, builder.creationDate, builder.updateDate);
    }

    public String getId() {
        return id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * Has no build method; a subclass builder supplies build and self.
     */
    public static abstract class Builder<T extends Builder<T>> {

        private String id;

        private Date creationDate;

        private Date updateDate;

        /**
         * Lets the shared setters return the concrete builder type.
         */
        protected abstract T self();

        public T id(String id) {
            this.id = id;
            return self();
        }

        public T creationDate(Date creationDate) {
            this.creationDate = creationDate;
            return self();
        }

        public T updateDate(Date updateDate) {
            this.updateDate = updateDate;
            return self();
        }
    }
}
