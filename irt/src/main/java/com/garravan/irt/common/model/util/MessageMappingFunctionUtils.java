/*
 * Changes message field values, either by one of the mapping functions or by replacing ${name}
 * placeholders with a random pick from a comma-separated list. Results are pairs: the left side
 * holds the resulting value and the right side an error message, which is empty on success.
 * Number-format failures and unknown variables keep the old value on the left and put the message
 * on the right. applyMappingFunction dispatches by enum constant to the private implementations.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.enumeration.MessageMappingFunctions;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageMappingFunctionUtils {

    private static final Logger log = LoggerFactory.getLogger(MessageMappingFunctionUtils.class);

    /**
     * Returns null for a function constant that has no case here.
     */
    public static MutablePair<String, String> applyMappingFunction(
        final String oldValue,
        final MessageMappingFunctions messageMappingFunction,
        final List<String> parameters
    ) {
        switch (messageMappingFunction) {
            case MULTIPLY_BY_RANDOM_VALUE_FROM_RANGE: {
                return multiplyByRandomValueFromRange(oldValue, parameters);
            }
            case MULTIPLY_BY_INTEGER: {
                return multiplyByInteger(oldValue, parameters);
            }
            case GENERATE_VALUE_FROM_TEMPLATE: {
                return generateValueFromTemplate(oldValue, parameters);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Finds ${name} placeholders non-greedily, so "${a}${b}" yields two matches. Each placeholder
     * is replaced everywhere by one trimmed entry picked at random, so "${a}-${a}" with a = "x, y"
     * becomes "x-x" or "y-y". The matcher keeps reading the unmodified string, so a later match of
     * an already replaced placeholder changes nothing.
     */
    public static MutablePair<String, String> applyAnonymizationVariables(final String oldValue, final Map<String, String> anonymizationVariables) {
        String newValue = oldValue;
        Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(newValue);

        while (matcher.find()) {
            String anonymizationVariable = matcher.group(0);
            String anonymizationVariableName = matcher.group(1);
            // The first unknown name stops processing and returns the original value with the
            // error message, dropping replacements already made.
            if (!anonymizationVariables.containsKey(anonymizationVariableName)) {
                IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
                    "Error occurred while applying anonymization variables. " +
                        "The anonymization variable with name '" + anonymizationVariableName + "' didn't found."
                );
                return new MutablePair<>(oldValue, ExceptionUtils.getMessage(illegalArgumentException));
            }
            // An empty variable value splits to no entries, and nextInt(0) then throws
            // IllegalArgumentException.
            String[] values = StringUtils.split(anonymizationVariables.get(anonymizationVariableName), ",");
            // Each Random gets its own unique seed, so different variables pick their indexes
            // independently.
            Random random = new Random();
            int ind = random.nextInt(values.length);
            newValue = newValue.replace(anonymizationVariable, StringUtils.trim(values[ind]));
        }

        return new MutablePair<>(newValue, "");
    }

    /**
     * Multiplies the number by a random factor in [left, right) from the first two parameters,
     * formatted with the number of decimals given by the third. For "10.5" with "0,5", "1.5", "2",
     * a factor of 1.0 gives "10.50". Comma-style input is formatted in the JVM default locale.
     */
    private static MutablePair<String, String> multiplyByRandomValueFromRange(final String oldValueStr, final List<String> parameters) {
        try {
            String mutableOldValueStr = oldValueStr;
            // A value with a dot is parsed as is; otherwise a comma is taken as the decimal mark.
            // Input with both, such as "1,234.5", fails to parse and is reported as an error.
            boolean isDecimalPointDot = mutableOldValueStr.contains(".");
            if (!isDecimalPointDot) {
                mutableOldValueStr = mutableOldValueStr.replace(',', '.');
            }

            // Writes the dot-normalized bounds back into the caller's parameter list.
            for (int ind = 0; ind < 2; ind++) {
                if (parameters.get(ind).contains(",")) {
                    parameters.set(ind, parameters.get(ind).replace(',', '.'));
                }
            }

            double leftBound = Double.parseDouble(parameters.get(0));
            double rightBound = Double.parseDouble(parameters.get(1));
            double value = Math.random() * (rightBound - leftBound) + leftBound;

            double oldValue = Double.parseDouble(mutableOldValueStr);
            double newValue = oldValue * value;

            MutablePair<String, String> result;
            int countOfNumberAfterDecimalPoint = Integer.parseInt(parameters.get(2));
            String formatPattern = "%." + countOfNumberAfterDecimalPoint + "f";
            if (isDecimalPointDot) {
                result = new MutablePair<>(String.format(Locale.US, formatPattern, newValue), "");
            } else {
                result = new MutablePair<>(String.format(formatPattern, newValue), "");
            }

            return result;
        } catch (NumberFormatException ex) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Error occurred while parsing mapping function parameters. The mapping function '"
                + MessageMappingFunctions.MULTIPLY_BY_RANDOM_VALUE_FROM_RANGE.getName() + "' parameters must be decimal or integer, error message: " + ex.getMessage());
            MutablePair<String, String> result = new MutablePair<>(oldValueStr, ExceptionUtils.getMessage(illegalArgumentException));

            return result;
        }
    }

    /**
     * Parses the first parameter as an int and keeps the input's style. "2.5" times 3 gives "7.5",
     * and "1,5" times 2 gives "3,0", because the double 3.0 is printed with its '.' turned into
     * ','.
     */
    private static MutablePair<String, String> multiplyByInteger(final String oldValueStr, final List<String> parameters) {
        try {
            String mutableOldValueStr = oldValueStr;
            boolean isDecimalPointDot = mutableOldValueStr.contains(".");
            // Integer input is kept integer, of any size. For example, "12" with parameter 3 gives
            // "36".
            boolean isInteger = !mutableOldValueStr.contains(",") && !mutableOldValueStr.contains(".");
            if (!isInteger && !isDecimalPointDot) {
                mutableOldValueStr = mutableOldValueStr.replace(',', '.');
            }

            int value = Integer.parseInt(parameters.get(0));

            double oldValue = Double.parseDouble(mutableOldValueStr);
            double newValue = oldValue * value;

            MutablePair<String, String> result;
            if (isInteger) {
                // toBigInteger drops the ".0" that String.valueOf would print for the double
                // product.
                result = new MutablePair<>(BigDecimal.valueOf(newValue).toBigInteger().toString(), "");
            } else if (isDecimalPointDot) {
                result = new MutablePair<>(String.valueOf(newValue), "");
            } else {
                result = new MutablePair<>(String.valueOf(newValue).replace('.', ','), "");
            }
            return result;
        } catch (NumberFormatException ex) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException("Error occurred while parsing mapping function parameters. The mapping function '"
                + MessageMappingFunctions.MULTIPLY_BY_INTEGER.getName() + "' parameters must be integer, error message: " + ex.getMessage());
            MutablePair<String, String> result = new MutablePair<>(oldValueStr, ExceptionUtils.getMessage(illegalArgumentException));

            return result;
        }
    }

    /**
     * Replaces each '#' with a random digit, each '?' with a random uppercase letter and each '*'
     * with a random lowercase letter, keeping other characters. So "??-###" could give "KQ-407".
     * The error side is always empty.
     */
    private static MutablePair<String, String> generateValueFromTemplate(final String oldValueStr, final List<String> parameters) {
        Random random = new Random();
        String template = parameters.get(0);

        char[] templateChars = template.toCharArray();
        for (int ind = 0; ind < templateChars.length; ind++) {
            if (templateChars[ind] == '#') {
                char number = (char) (random.nextInt(10) + '0');
                templateChars[ind] = number;
            } else if (templateChars[ind] == '?') {
                char uppercaseChar = (char) (random.nextInt(26) + 'A');
                templateChars[ind] = uppercaseChar;
            } else if (templateChars[ind] == '*') {
                char lowcaseChar = (char) (random.nextInt(26) + 'a');
                templateChars[ind] = lowcaseChar;
            }
        }

        MutablePair<String, String> result = new MutablePair<>(String.valueOf(templateChars), "");

        return result;
    }
}
