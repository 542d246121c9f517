package com.mivaza.foundations.util;

import java.util.Date;

/**
 * Epoch time in whole UTC seconds, as the units count it.
 */
public class DateUtils {

    public static int getEpochTimeUtcSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int fromDateToEpochTimeUtcSeconds(Date date) {
        return (int) (date.getTime() / 1000);
    }

    public static Date fromEpochTimeUtcSecondsToDate(int seconds) {
        return new Date(seconds * 1000L);
    }
}
