/*
 * Reduces a string to its last few characters for logging, or to a fixed notice when the string is
 * null or too short.
 */
package com.garravan.irt.common.util;

/**
 * This class provides convenient methods to mask the given String so that it is suitable for logging.
 */
public class StringMaskUtils {

    private static final int NUMBER_OF_DIGIT_TO_SHOW_IN_LOGS = 4;

    private StringMaskUtils() {

    }

    public static String getMaskedStringEnding(String source) {
        return getMaskedStringEnding(source, NUMBER_OF_DIGIT_TO_SHOW_IN_LOGS);
    }

    public static String getMaskedStringEnding(String source, int numberDigitsToShow) {
        StringBuilder acc = new StringBuilder();
        if (source == null) {
            acc.append("null");
        } else if (source.length() <= numberDigitsToShow * 2) {
            acc.append("****: string is too short for revealing part of its content");
        } else {
            String ending = source.substring(source.length() - numberDigitsToShow);
            acc.append(ending);
        }

        return acc.toString();
    }
}
