package com.mivaza.common;

import java.util.Arrays;

public final class Utils {

    private Utils() {
    }

    /**
     * The names of an enum's constants, e.g. "[Panel, Battery]".
     */
    public static String enumValuesToString(Class<? extends Enum<?>> enumClass) {
        return Arrays.toString(enumClass.getEnumConstants());
    }
}
