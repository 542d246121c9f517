package com.mivaza.common.localization;

/**
 * A message key together with the arguments of its text.
 */
public class LocalizedMessageDef {

    private final LocalizedMessageKey key;
    private final Object[] args;

    public LocalizedMessageDef(LocalizedMessageKey key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getMessage() {
        return MessageFormatter.formatMessage(key, args);
    }
}
