package com.mivaza.lms.common.validation;

import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.validation.LmsException;

import java.util.regex.Pattern;

/**
 * Format checks of identifiers; a null or malformed value fails with INVALID_PARAMETER.
 */
public final class LmsValidation {

    /** Upper-case letters, digits and dashes (callers upper-case the serial first). */
    private static final Pattern SERIAL_NUMBER = Pattern.compile("[A-Z0-9-]{1,64}");
    /** Digits only, up to 10 of them. */
    private static final Pattern SHORT_NUMBER = Pattern.compile("[0-9]{1,10}");
    /** International form: an optional "+" and 7 to 15 digits (E.164). */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");

    private LmsValidation() {
    }

    public static void validateSerialNumber(String serialNumber) {
        validate(serialNumber, SERIAL_NUMBER, "serial number");
    }

    public static void validateShortNumber(String number) {
        validate(number, SHORT_NUMBER, "number");
    }

    public static void validatePhone(String phone) {
        validate(phone, PHONE, "phone");
    }

    private static void validate(String value, Pattern pattern, String name) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, name, value),
                    new LMSStatusDef(LMSStatus.INVALID_PARAMETER, name, value));
        }
    }
}
