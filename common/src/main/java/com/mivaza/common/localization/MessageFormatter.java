package com.mivaza.common.localization;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the texts of lms-messages.properties with java.text.MessageFormat.
 */
public final class MessageFormatter {

    private static final String BUNDLE_NAME = "lms-messages";

    private MessageFormatter() {
    }

    public static String formatMessage(LocalizedMessageKey key, Object... args) {
        return format("LocalizedMessageKey." + key.name(), args);
    }

    public static String formatMessage(LMSStatus status, Object... args) {
        return format("LMSStatus." + status.name(), args);
    }

    private static String format(String key, Object... args) {
        MessageFormat format = new MessageFormat(ResourceBundle.getBundle(BUNDLE_NAME).getString(key));
        // Callers pass a varying number of arguments for one text: the ones left out print as
        // nothing. Numbers are ids and counts, so they print without grouping ("1234", not "1,234").
        Object[] values = new Object[Math.max(args.length, format.getFormatsByArgumentIndex().length)];
        for (int i = 0; i < values.length; i++) {
            values[i] = i >= args.length ? "" : args[i] instanceof Number ? args[i].toString() : args[i];
        }
        return format.format(values).trim();
    }
}
