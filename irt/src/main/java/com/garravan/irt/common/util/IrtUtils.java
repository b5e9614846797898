/*
 * Stateless static helpers for sets, super-user names, byte-bounded truncation, payload hashing,
 * trimming, variable-file parsing, null-aware JSON reads, date formatting and cron handling. The
 * cron methods form a chain. normalizeCronExpression rewrites the day fields so Quartz accepts the
 * expression. calculateNextRun turns the next fire time into a compact delay text.
 * normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage runs both and returns either that
 * text or the parse error message.
 */
package com.garravan.irt.common.util;

import com.garravan.commons.HashBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IrtUtils {

    private static final Logger log = LoggerFactory.getLogger(IrtUtils.class);

    @SafeVarargs
    public static <T> Set<T> linkedHashSet(T... elements) {
        // A null varargs array gives an empty set; otherwise duplicates collapse and the first
        // occurrence keeps its position.
        if (elements == null) {
            return new LinkedHashSet<>();
        }
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    public static String getDefaultSuperUserNameForSingleOrganizationInstallation() {
        return "superUser";
    }

    public static String getDefaultSuperUserNameForMultiOrganizationInstallation(String organizationId) {
        // Hyphens are stripped from the organization id, so "ab-cd" yields "superUserabcd".
        return "superUser" + StringUtils.removeAll(organizationId, "-");
    }

    /**
     * Truncates a string to a given number of _bytes_.
     */
    public static String truncateWhenUTF8(String s, int maxBytes) {
        // b is the running UTF-8 byte count of the characters accepted so far.
        int b = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // UTF-8 byte length ranges
            int skip = 0;
            int more;
            if (c <= 0x007f) {
                more = 1;
            } else if (c <= 0x07FF) {
                more = 2;
            } else if (c <= 0xd7ff) {
                more = 3;
            } else if (c <= 0xDFFF) {
                // surrogate area, consume next char as well
                more = 4;
                skip = 1;
            } else {
                more = 3;
            }

            // The check runs before a character is counted, so the result never exceeds maxBytes,
            // and a surrogate pair is kept or dropped as a whole. For example, "aé€" with maxBytes
            // 4: a=1, é=2 (total 3), € needs 3 more, so "aé" is returned.
            if (b + more > maxBytes) {
                return s.substring(0, i);
            }
            b += more;
            i += skip;
        }
        return s;
    }

    public static String getHashFromPayload(byte[] payload) {
        String encoding = "UTF-8";
        String stringifiedPayload;
        try {
            // Decoding replaces malformed byte sequences with the replacement character before
            // hashing.
            stringifiedPayload = new String(payload, encoding);
        } catch (UnsupportedEncodingException ex) {
            String message = String.format("Error occurred while computing hash of stringified bytes with encoding %s.", encoding);
            log.error(message, ex);
            throw new IllegalArgumentException(message, ex);
        }
        return HashBuilder.init()
            .append(stringifiedPayload)
            .build();
    }

    /**
     * Trims the string including horizontal whitespace such as non-breaking space (NBSP),
     * which {@link String#trim()} leaves untouched.
     *
     * @param string string to trim
     * @return trimmed string or null, if input is null or blank
     */
    public static String trimStringAndReturnNullIfBlank(String string) {
        if (string != null) {
            string = string.replaceAll("(^\\h*)|(\\h*$)", "");
        }
        return StringUtils.defaultIfBlank(string, null);
    }

    /**
     * Parse template variables in compact form
     *
     * @param anonymizationVariablesFile file with variables in compact form
     * @return Map with parsed anonymization variables
     */
    public static Map<String, String> parseAnonymizationVariables(byte[] anonymizationVariablesFile) {
        Map<String, String> nameVariableToValueMap = new HashMap<>();
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = new ByteArrayInputStream(anonymizationVariablesFile);
            // Bytes are decoded with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            int lineNumber = 0;
            while ((line = bufferedReader.readLine()) != null) {
                // Blank lines are still counted, so numbers in error messages match the file's
                // 1-based lines.
                lineNumber++;
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                // Empty tokens are preserved, so "name;" gives the value "" and "a;1;2" fails with
                // a count of 3.
                List<String> anonymizationVariableEntries = new ArrayList<>(Arrays.asList(StringUtils.splitPreserveAllTokens(line, ";")));
                if (anonymizationVariableEntries.size() != 2) {
                    throw new IllegalArgumentException(
                        "Error occurred while parsing anonymization variables file. " +
                            "Line " + lineNumber + " contains wrong count of entries. Expected: 2. Actual: " +
                            anonymizationVariableEntries.size()
                    );
                }
                if (StringUtils.isBlank(anonymizationVariableEntries.get(0))) {
                    throw new IllegalArgumentException(
                        "Error occurred while parsing anonymization variables file. " +
                            "Line " + lineNumber + " contains wrong variable name. Variable name must be not blank!"
                    );
                }
                // A repeated name overwrites the earlier value.
                nameVariableToValueMap.put(anonymizationVariableEntries.get(0), anonymizationVariableEntries.get(1));
            }
        } catch (IOException ex) {
            // A read error is only logged, and the entries parsed so far are still returned.
            log.error("Error occurred while parsing anonymization variables file.", ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                log.error("Error occurred while closing input stream.", ex);
            }
        }
        return nameVariableToValueMap;
    }

    public static String optString(JSONObject json, String property) {
        // isNull is true both for a missing key and for JSON null, so both give null here. A
        // non-string value such as 5 comes back as its text "5".
        if (json.isNull(property)) {
            return null;
        }
        return json.optString(property, null);
    }

    public static int optInt(JSONObject json, String property) {
        // Missing, JSON null or non-numeric values all give 0, so 0 cannot be told apart from a
        // stored zero.
        if (json.isNull(property)) {
            return 0;
        }
        return json.optInt(property, 0);
    }

    public static JSONObject optObject(JSONObject json, String property) {
        if (json.isNull(property)) {
            return null;
        }
        // Returns null when the value is not a JSON object.
        return json.optJSONObject(property);
    }

    public static String getFormattedDate(Date date, String formatPattern) {
        String fmt = "yyyy-MM-dd HH:mm a";
        // A null or blank pattern falls back to the default pattern.
        if (!StringUtils.isBlank(formatPattern)) {
            fmt = formatPattern;
        }
        FastDateFormat formatter = FastDateFormat.getInstance(fmt);
        // A null date gives "" instead of an exception.
        return date != null ? formatter.format(date) : "";
    }

    public static String normalizeCronExpression(String cronExpr) {
        try {
            String[] splitted = cronExpr.split("\\s");
            // Quartz rejects expressions where both day-of-month (index 3) and day-of-week (index
            // 5) are set, so the wildcard one (day-of-week by default) becomes "?". Fewer than six
            // fields throws and the input is returned unchanged.
            if (!splitted[3].equals("?") && !splitted[5].equals("?")) {
                // Examples: "0 0 12 * * MON" becomes "0 0 12 ? * MON", while "0 0 12 1 * *" and "0
                // 0 12 * * *" get "?" as the day-of-week.
                if (splitted[3].equals("*") && !splitted[5].equals("*")) {
                    splitted[3] = "?";
                } else {
                    splitted[5] = "?";
                }
                // The fields are rejoined with single spaces.
                cronExpr = StringUtils.join(splitted, " ");
            }
        } catch (Exception ex) {
            // A null input also lands here and is returned as null.
            log.warn("Error occurred while normalizing cron expression " + cronExpr + ": " + ex.getMessage());
        }
        return cronExpr;
    }

    public static String normalizeCronExpressionAndCalculateNextRunOrReturnErrorMessage(String cronExpression) {
        try {
            return calculateNextRun(normalizeCronExpression(cronExpression));
        } catch (ParseException e) {
            // Returns text such as "ParseException: ..." in the same String slot as a delay, so
            // callers must tell the two apart by content.
            return ExceptionUtils.getMessage(e);
        }
    }

    public static String calculateNextRun(String cronExpression) throws ParseException {
        CronExpression cron = new CronExpression(cronExpression);
        Date nextFireDate = cron.getNextValidTimeAfter(new Date());
        if (nextFireDate == null) {
            throw new ParseException("Cron expression " + cronExpression + " has no future fire time.", 0);
        }
        // The delay is measured against a second clock reading and cut to whole seconds.
        long secondsDelay = (nextFireDate.getTime() - new Date().getTime()) / 1000;
        long dayPart = secondsDelay / 24 / 60 / 60;
        long hoursPart = secondsDelay / 60 / 60 % 24;
        long minutesPart = secondsDelay / 60 % 60;
        long secondsPart = secondsDelay % 60;

        // For example, 90061 seconds gives "1d 1h 1m 1s" and 3600 gives "1h". Zero parts are
        // dropped, so a delay under one second yields "".
        return (defaultIfZero(dayPart, "d") +
            defaultIfZero(hoursPart, "h") +
            defaultIfZero(minutesPart, "m") +
            defaultIfZero(secondsPart, "s")).trim();
    }

    public static String joinIds(String id, String swcId) {
        // Null parts print as "null".
        return String.format("%s|%s", id, swcId);
    }

    private static String defaultIfZero(long value, String postfix) {
        // The trailing space separates parts; the caller trims the last one.
        return value != 0 ? String.format("%s%s ", Long.toString(value), postfix) : "";
    }
}
