/*
 * Audit log entry DTO that adds category, user name, action, action data and result to BaseDto's
 * id and dates. It is created only through its builder, since the constructor is private.
 */
package com.mivaza.api.client.model;

public class AuditLogDto extends BaseDto {

    private String category;

    private String userName;

    private String result;

    private String actionData;

    private String action;

    /**
     * super(builder) takes the id and dates set through BaseDto.Builder; the rest are copied from
     * this builder.
     */
    private AuditLogDto(Builder<?> builder) {
        super(builder);
        this.category = builder.category;
        this.userName = builder.userName;
        this.result = builder.result;
        this.actionData = builder.actionData;
        this.action = builder.action;
    }

    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getCategory() {
        return category;
    }

    public String getUserName() {
        return userName;
    }

    public String getResult() {
        return result;
    }

    public String getActionData() {
        return actionData;
    }

    public String getAction() {
        return action;
    }

    /**
     * Extends BaseDto's builder, so id, dates and audit fields chain in one expression in any
     * order, each setter returning T.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String category;

        private String userName;

        private String result;

        private String actionData;

        private String action;

        public T category(String category) {
            this.category = category;
            return self();
        }

        public T userName(String userName) {
            this.userName = userName;
            return self();
        }

        public T result(String result) {
            this.result = result;
            return self();
        }

        public T actionData(String actionData) {
            this.actionData = actionData;
            return self();
        }

        public T action(String action) {
            this.action = action;
            return self();
        }

        /**
         * Unset fields stay null; each build call makes a new DTO from the builder's current
         * values.
         */
        public AuditLogDto build() {
            return new AuditLogDto(this);
        }
    }

    /**
     * Concrete self type returned by builder(); self returns this so the chained setters keep it.
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
