package com.belrovel.shopcareap.opencard.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the confirm code in an SMS: the first run of 4 to 8 digits standing alone.
 */
public class ConfirmCodeRegex {

    private static final Pattern CONFIRM_CODE = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    public static boolean isMyConfirmCode(String message) {
        return message != null && CONFIRM_CODE.matcher(message).find();
    }

    public static String getConfirmCode(String message) {
        Matcher matcher = CONFIRM_CODE.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }
}
