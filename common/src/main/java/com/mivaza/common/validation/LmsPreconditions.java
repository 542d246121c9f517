package com.mivaza.common.validation;

import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;

import java.util.Objects;

/**
 * Argument checks that fail with an LmsException carrying the given status. Where a field name is
 * given instead of a reason, the reason is INVALID_PARAMETER naming that field and its value.
 */
public final class LmsPreconditions {

    private LmsPreconditions() {
    }

    public static <T> T checkNotNull(T reference, LMSStatusDef status, String fieldName) {
        if (reference == null) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, fieldName, "null"), status);
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, LMSStatusDef status, LocalizedMessageDef reason) {
        if (reference == null) {
            throw new LmsException(reason, status);
        }
        return reference;
    }

    public static void checkArgument(boolean expression, LMSStatusDef status, LocalizedMessageDef reason) {
        if (!expression) {
            throw new LmsException(reason, status);
        }
    }

    public static void checkArgument(boolean expression, LMSStatus status) {
        if (!expression) {
            throw new LmsException(status);
        }
    }

    public static void checkNotEquals(String first, String second, LMSStatusDef status, LocalizedMessageDef reason) {
        if (Objects.equals(first, second)) {
            throw new LmsException(reason, status);
        }
    }

    /**
     * Parses a numeric id; a null or non-numeric one fails with the given status.
     */
    public static Long checkStringAsLongId(String id, LMSStatusDef status, String fieldName) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            throw new LmsException(e, new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, fieldName, id), status);
        }
    }
}
