package com.fendenex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers shared by the application.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Joins the values' string forms with the separator; with skipBlank, null and blank values are
     * left out, otherwise a null value becomes an empty string.
     */
    public static String join(Iterable<?> values, String separator, boolean skipBlank) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            String s = value == null ? "" : String.valueOf(value);
            if (skipBlank && isNullOrBlank(s)) {
                continue;
            }
            if (!first) {
                sb.append(separator);
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    public static String join(Iterable<?> values, char separator, boolean skipBlank) {
        return join(values, String.valueOf(separator), skipBlank);
    }

    public static String join(Object[] values, String separator, boolean skipBlank) {
        return values == null ? "" : join(Arrays.asList(values), separator, skipBlank);
    }

    public static String join(Object[] values, char separator, boolean skipBlank) {
        return join(values, String.valueOf(separator), skipBlank);
    }

    /**
     * The number of digits after the decimal point in a numeric string (0 for none or a non-number).
     */
    public static int getValuePrecision(String value) {
        if (isNullOrBlank(value)) {
            return 0;
        }
        try {
            BigDecimal decimal = new BigDecimal(value.trim());
            return Math.max(0, decimal.scale());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The value rounded half-up to the given number of decimals, without exponent notation.
     */
    public static String formatWithPrecision(double value, int precision) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return BigDecimal.valueOf(value).setScale(Math.max(0, precision), RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Every match of the named group of the regular expression in the value, in order.
     */
    public static List<String> getRegexNamedGroup(String value, String regex, String groupName) {
        List<String> matches = new ArrayList<>();
        if (value == null) {
            return matches;
        }
        Matcher matcher = Pattern.compile(regex).matcher(value);
        while (matcher.find()) {
            String group = matcher.group(groupName);
            if (group != null) {
                matches.add(group);
            }
        }
        return matches;
    }

    /**
     * The names of the enum's constants, each in quotes, separated by commas: 'A', 'B', 'C'.
     */
    public static String quotedChoices(Class<? extends Enum<?>> enumClass, String quote) {
        List<String> choices = new ArrayList<>();
        for (Enum<?> constant : enumClass.getEnumConstants()) {
            choices.add(quote + constant.name() + quote);
        }
        return String.join(", ", choices);
    }

    /**
     * Words split at underscores and blanks, each capitalised: "RACK_FEED" gives "Rack Feed".
     */
    public static String toTitleCase(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : value.trim().split("[_\\s]+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
