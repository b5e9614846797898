/*
 * Evaluates spreadsheet-style formulas attached to query entry selectors and adds each result to
 * the data set as a new entry with a single value. addCalculatedEntriesToDataSet keeps a
 * label-to-entry map of everything already in the data set and makes repeated passes over the
 * formula selectors, so a formula may use another calculated entry whatever order the selectors
 * come in, within a fixed number of passes. Each formula is reduced one innermost OPERATION(...)
 * call at a time: the call is parsed into a tree of Operator objects whose values are strings,
 * evaluated, and its result spliced back into the formula text. Failures travel as exceptions
 * whose messages are spreadsheet error codes, and that code becomes the entry's value; only the
 * reference error leads to a later retry.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * All helper methods are static; the entry map they share lives only for one
 * addCalculatedEntriesToDataSet call.
 */
class DataSetCalculatedEntryHelper {
    /**
     * Each code is both an exception message and the value written to the entry; REF_ERROR is also
     * compared by equality to decide which selectors are retried.
     */
    private static final String SELF_REF_ERROR = "#SELFREF!";
    private static final String REF_ERROR = "#REF!";
    private static final String DIV_ZERO_ERROR = "#DIV/0!";
    private static final String ILLEGAL_VALUE_ERROR = "#VALUE!";
    private static final String OPERATION_NOT_FOUND_ERROR = "#NAME?";
    private static final String GENERIC_PARSE_ERROR = "#ERR!";
    /**
     * The counter starts at 0 and the test is i++ <= MAX_RETRY_COUNT, so up to 31 passes run
     * before leftover selectors are given up.
     */
    private static final int MAX_RETRY_COUNT = 30;


    /**
     * Names are matched letter for letter against the text just before each '(' and resolved with
     * valueOf, so a formula must spell an operation exactly like its constant, in upper case.
     */
    public static enum CalculationOperation {
        SUM, SUB, MULT, DIV, MIN, MAX, AVG, ABS, ROUND, ALIAS;
    }

    /**
     * Calculates values of calculated EntrySelectors in DataSetQuery and sets those values in corresponding place in
     * DataSetDto.
     */
    static void addCalculatedEntriesToDataSet(DataSetDto dataSetDto, DataSetQuery dataSetQuery) {
        // create a map of entries currently in the dataset. this map will be updated with
        // each calculated entry in order to resolve cascading references
        HashMap<String, DataSetDto.Entry> entryMap = new HashMap<>();
        // Labels are the keys formulas refer to; if two entries share a label, the later one
        // replaces the earlier in the map.
        for (DataSetDto.Entry entry : dataSetDto.getEntries()) {
            entryMap.put(entry.getLabel(), entry);
        }

        // create list of entry selectors for entries whose data is calculated
        List<DataSetQuery.EntrySelector> calculatedEntrySelectors = new ArrayList<>();

        for (DataSetQuery.EntrySelector entrySelector : dataSetQuery.getEntrySelectors()) {
            // A null function marks a selector that is not calculated, and it is ignored here.
            if (entrySelector.getFunction() != null)
                calculatedEntrySelectors.add(entrySelector);
        }
        // hold on to the selectors that have reference errors for another pass
        int i = 0;
        // Each pass retries only the selectors that hit #REF! in the pass before. Example: if C =
        // SUM(B,1) is listed before B = SUM(A,1), pass one defers C and computes B, and pass two
        // computes C from the new B entry.
        while (i++ <= MAX_RETRY_COUNT && calculatedEntrySelectors.size() != 0) {
            List<DataSetQuery.EntrySelector> refErrorEntrySelectors = new ArrayList<>();
            for (DataSetQuery.EntrySelector entrySelector : calculatedEntrySelectors) {
                String calculatedValue = getCalculatedEntryValue(entrySelector, entryMap);

                // Only #REF! is deferred; any other code, such as #DIV/0! or #SELFREF!, is final
                // and stored as the entry's value in this pass.
                if (REF_ERROR.equals(calculatedValue)) // reference error such as missing entry or cannot be evaluated yet
                    refErrorEntrySelectors.add(entrySelector); // mark it for calculated a second time
                else {
                    // The entry goes into the map at once, so selectors later in this same pass
                    // can already refer to it.
                    DataSetDto.Entry calculatedEntry = buildEntryWithCalculatedValue(calculatedValue, entrySelector);
                    // add the calculated value entry to dataSetDto
                    dataSetDto.addEntry(calculatedEntry);
                    // add the calculated entry to entry map
                    entryMap.put(calculatedEntry.getLabel(), calculatedEntry);
                }
            }
            calculatedEntrySelectors = refErrorEntrySelectors;
        }
        // Any more entry selectors left are ones we gave up on due to MAX_RETRY_COUNT
        for (DataSetQuery.EntrySelector entrySelector : calculatedEntrySelectors) {
            // These leftovers are not put into entryMap, since no evaluation follows.
            DataSetDto.Entry calculatedEntry = buildEntryWithCalculatedValue(REF_ERROR, entrySelector);
            dataSetDto.addEntry(calculatedEntry);
        }
    }


    /**
     * Convert calculated value expression to a flattened hierarchy then parse the flattened hierarchy.
     */
    private static String getCalculatedEntryValue(DataSetQuery.EntrySelector calculatedEntrySelector, HashMap<String, DataSetDto.Entry> entryMap) {
        String calculationFunction = calculatedEntrySelector.getFunction();
        // Stays null if no call is ever reduced, for example a function with no parentheses;
        // buildEntryWithCalculatedValue then stores #ERR!.
        String calculatedValue = null;
        boolean parseNextLevel = true;

        while (parseNextLevel) {
            // The first ')' always closes an innermost call, because no other ')' can lie between
            // it and the nearest '(' before it.
            int expressionEndIndex = calculationFunction.indexOf(')');
            int expressionStartIndex = getStartingIndexOfExpression(calculationFunction, expressionEndIndex);
            // A negative start means no ')' remains, no '(' precedes it, or the text before that
            // '(' is not an operation name; reduction stops there.
            if (expressionStartIndex >= 0 && expressionStartIndex < expressionEndIndex) { // valid range was found
                String expression = calculationFunction.substring(expressionStartIndex, expressionEndIndex + 1);
                try {
                    // The selector's own label is passed in so an argument naming it can be caught
                    // as a self reference.
                    Operator functionOperator = parseCalculatedFunctionExpression(expression, entryMap, calculatedEntrySelector.getEntryLabel());
                    calculatedValue = functionOperator.getValue();
                } catch (Exception e) {
                    // The message is an error code such as #REF!; breaking keeps it as the final
                    // result instead of splicing it into the formula.
                    calculatedValue = e.getMessage();
                    break;
                }
                // Example: in SUM(A,MULT(B,2)), once MULT(B,2) yields a value v the text becomes
                // SUM(A,v), and the next round reduces the outer call.
                calculationFunction = calculationFunction.substring(0, expressionStartIndex) +
                        calculatedValue + calculationFunction.substring(expressionEndIndex + 1);
            } else {
                parseNextLevel = false;
            }
        }

        // The value of the last reduced call, which for a formula that reduces fully is the
        // outermost one.
        return calculatedValue;
    }

    private static int getStartingIndexOfExpression(String function, int expressionEndIndex) {
        // A missing ')' (-1) or one at index 0 cannot close a call.
        if (expressionEndIndex <= 0)
            return -1;
        // Searching back from the ')' finds the '(' of the innermost call, or -1 if there is none.
        int matchingParenIndex = function.lastIndexOf('(', expressionEndIndex);
        // Constants are tried in declaration order and the first name ending exactly at the '(' is
        // used. Example: in SUM(A,ROUND(B,2)) the first ')' is at 15, the '(' before it at 11, and
        // ROUND has 5 letters, so the start is 6.
        for (CalculationOperation op : CalculationOperation.values()) {
            String opString = op.toString();
            int startWithOp = matchingParenIndex - opString.length();
            // The startWithOp >= 0 check keeps substring in range when the '(' is near the start
            // of the text.
            if (startWithOp >= 0 && opString.equals(function.substring(startWithOp, matchingParenIndex)))
                return startWithOp; // return the starting character index that includes the operation
        }

        return -1;
    }

    /**
     * Create operator tree using function operator and parameters
     */
    private static Operator parseCalculatedFunctionExpression(String expression, HashMap<String, DataSetDto.Entry> entryMap, String enterSelectorLabel) throws Exception {
        String operator = expression.substring(0, expression.indexOf('('));
        // Arguments are the text between the first '(' and first ')', split on commas and not
        // trimmed; numbers tolerate spaces because Double.parseDouble strips them, but SUM(A, B)
        // looks up the label " B" with its space.
        String[] expressionParts = expression.substring(expression.indexOf('(') + 1, expression.indexOf(')')).split(",");
        List<Operator> operators = new ArrayList<>();
        // valueOf finds a constant here because getStartingIndexOfExpression only returns a start
        // when this text equals a constant's name.
        CalculationOperation calculationOperation = CalculationOperation.valueOf(operator);
        for (String expressionPart : expressionParts) {
            // need to determine if parameter is a reference to another column, a number, or a flattened hierarchy
            try {
                // Numeric arguments, such as literals or results spliced in from inner calls, are
                // normalized through Double.toString, so 2 becomes 2.0.
                double value = Double.parseDouble(expressionPart);
                operators.add(new NumberOp(Double.toString(value)));

            } catch (NumberFormatException e) { // assume it is a referenced value
                // This check comes before the map lookup, so a formula naming its own label fails
                // with #SELFREF! and is not retried.
                if (enterSelectorLabel.equals(expressionPart)) {
                    throw new SelfReferenceException();
                } else if (entryMap.containsKey(expressionPart)) {
                    operators.add(new EntryOp(entryMap.get(expressionPart)));
                } else if (!calculationOperation.equals(CalculationOperation.ALIAS)) {
                    // #REF! here defers the whole selector to the next pass of
                    // addCalculatedEntriesToDataSet.
                    throw new EntryReferenceException();
                }
            }
        }
        Operator calculationOperator;
        switch (calculationOperation) {
            case SUM:
                calculationOperator = new SumOp(operators);
                break;
            case SUB:
                calculationOperator = new SubtractionOp(operators);
                break;
            case MULT:
                calculationOperator = new MultiplicationOp(operators);
                break;
            case DIV:
                calculationOperator = new DivisionOp(operators);
                break;
            case MAX:
                calculationOperator = new MaxOp(operators);
                break;
            case MIN:
                calculationOperator = new MinOp(operators);
                break;
            case AVG:
                calculationOperator = new AvgOp(operators);
                break;
            case ABS:
                calculationOperator = new AbsoluteOp(operators);
                break;
            case ROUND:
                calculationOperator = new RoundOp(operators);
                break;
            case ALIAS:
                calculationOperator = new AliasOp(operators);
                break;
            default:
                // A CalculationOperation added without a case here makes its formulas yield
                // #NAME?.
                throw new OperationNotFoundException();
        }

        return calculationOperator;
    }

    private static DataSetDto.Entry buildEntryWithCalculatedValue(String calculatedValue, DataSetQuery.EntrySelector selector) {
        DataSetDto.Entry.Value entryValue = new DataSetDto.Entry.Value();
        // A null result means no call was reduced and is stored as #ERR!.
        if (calculatedValue != null) {
            entryValue.setValue(calculatedValue);
        } else {
            entryValue.setValue(GENERIC_PARSE_ERROR);
        }
        // The timestamp is the moment of evaluation, not one taken from the referenced entries.
        entryValue.setTimestamp(DateTimeUtils.getIso8601TimeStamp(new Date()));
        List<DataSetDto.Entry.Value> entryValueList = new ArrayList<>();
        entryValueList.add(entryValue);
        DataSetDto.Entry entry = new DataSetDto.Entry();
        entry.setValues(entryValueList);
        entry.setName(selector.getEntryName());
        // The label becomes the key that other formulas use to reach this entry in later passes.
        entry.setLabel(selector.getEntryLabel());


        return entry;
    }

    /**
     * Each exception carries its error code as its message, which getCalculatedEntryValue stores
     * as the entry's value.
     */
    private static class SelfReferenceException extends Exception {
        private static final long serialVersionUID = 1L;

        SelfReferenceException() {
            super(SELF_REF_ERROR);
        }
    }

    private static class OperationNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        OperationNotFoundException() {
            super(OPERATION_NOT_FOUND_ERROR);
        }
    }

    private static class IllegalValueException extends Exception {
        private static final long serialVersionUID = 1L;

        IllegalValueException() {
            super(ILLEGAL_VALUE_ERROR);
        }
    }

    private static class EntryReferenceException extends Exception {
        private static final long serialVersionUID = 1L;

        EntryReferenceException() {
            super(REF_ERROR);
        }
    }

    private static class DivZeroException extends Exception {
        private static final long serialVersionUID = 1L;

        DivZeroException() {
            super(DIV_ZERO_ERROR);
        }
    }

    /**
     * Values pass between operators as strings, so numeric operators parse them back with
     * Double.parseDouble and reject anything else.
     */
    private interface Operator {
        String getValue() throws Exception;
    }

    private static class EntryOp implements Operator {
        DataSetDto.Entry entry;

        EntryOp(DataSetDto.Entry entry) {
            this.entry = entry;
        }

        @Override
        public String getValue() throws Exception {
            // Uses the last element of the entry's value list; an entry holding an error code
            // passes that code on, and numeric operators then turn it into #VALUE!.
            List<DataSetDto.Entry.Value> entryValues = entry.getValues();
            if (entryValues != null && entryValues.size() > 0)
                return (entryValues.get(entryValues.size() - 1)).getValue();

            // An entry with a null or empty value list gives #VALUE!, which AliasOp treats as a
            // cue to try the next operand.
            throw new IllegalValueException();
        }
    }

    private static class NumberOp implements Operator {
        String number;

        NumberOp(String number) {
            this.number = number;
        }

        @Override
        public String getValue() {
            return this.number;
        }
    }

    private static class SumOp implements Operator {
        List<Operator> operators;

        SumOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            // Null until the first operand is read, so it is still null only for an empty operand
            // list, which gives #VALUE!.
            Double calculatedValue = null;
            int precision = 0;
            for (Operator operator : this.operators) {
                try {
                    String value = operator.getValue();
                    // The result is formatted with the largest precision that
                    // StringUtils.getValuePrecision reports across the operands.
                    precision = Math.max(precision, StringUtils.getValuePrecision(value));
                    Double operatorValue = Double.parseDouble(value);
                    calculatedValue = calculatedValue != null ? calculatedValue + operatorValue : operatorValue;
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }

            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                return StringUtils.formatWithPrecision(calculatedValue, precision);
        }
    }

    private static class SubtractionOp implements Operator {
        List<Operator> operators;

        SubtractionOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            int precision = 0;
            for (Operator operator : this.operators) {
                try {
                    String value = operator.getValue();
                    precision = Math.max(precision, StringUtils.getValuePrecision(value));
                    Double operatorValue = Double.parseDouble(value);
                    // Folds from the left: the first operand minus each following one, so
                    // SUB(10,3,2) gives 10 - 3 - 2 = 5.
                    calculatedValue = calculatedValue != null ? calculatedValue - operatorValue : operatorValue;
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                return StringUtils.formatWithPrecision(calculatedValue, precision);
        }
    }

    private static class MultiplicationOp implements Operator {
        List<Operator> operators;

        MultiplicationOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            int precision = 0;
            for (Operator operator : this.operators) {
                try {
                    String value = operator.getValue();
                    // Precisions are added here, where SumOp takes their maximum.
                    precision = precision + StringUtils.getValuePrecision(value);
                    Double operatorValue = Double.parseDouble(value);
                    calculatedValue = calculatedValue != null ? calculatedValue * operatorValue : operatorValue;
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                return StringUtils.formatWithPrecision(calculatedValue, precision);
        }
    }

    private static class DivisionOp implements Operator {
        List<Operator> operators;

        DivisionOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            int precision = 0;
            for (Operator operator : this.operators) {
                try {
                    String value = operator.getValue();
                    precision = Math.max(precision, StringUtils.getValuePrecision(value));
                    Double operatorValue = Double.parseDouble(value);
                    // Only divisors are checked for zero; a zero first operand is a valid
                    // dividend, and DIV(100,4,5) folds to 100 / 4 / 5 = 5.
                    if (calculatedValue != null) {
                        if (operatorValue == 0)
                            throw new DivZeroException();
                        else
                            calculatedValue = calculatedValue / operatorValue;
                    } else {
                        calculatedValue = operatorValue;
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }

            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                // The quotient keeps its own decimals, and at least as many as the widest input.
                return StringUtils.formatWithPrecision(calculatedValue, Double.isFinite(calculatedValue) ?
                        Math.max(precision, BigDecimal.valueOf(calculatedValue).stripTrailingZeros().scale()) : precision);
        }
    }

    private static class MaxOp implements Operator {
        List<Operator> operators;

        MaxOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            for (Operator operator : this.operators) {
                try {
                    double operatorValue = Double.parseDouble(operator.getValue());
                    // Without precision handling the result is the Double.toString form, so
                    // MAX(2,7) gives 7.0.
                    calculatedValue = calculatedValue != null ? Math.max(calculatedValue, operatorValue) : operatorValue;

                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                return calculatedValue.toString();
        }
    }

    private static class MinOp implements Operator {
        List<Operator> operators;

        MinOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            for (Operator operator : this.operators) {
                try {
                    double operatorValue = Double.parseDouble(operator.getValue());
                    // As in MaxOp the result is Double.toString form, so MIN(-1,3) gives -1.0.
                    calculatedValue = calculatedValue != null ? Math.min(calculatedValue, operatorValue) : operatorValue;
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (calculatedValue == null)
                throw new IllegalValueException();
            else
                return calculatedValue.toString();
        }
    }

    private static class AvgOp implements Operator {
        List<Operator> operators;


        AvgOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            Double calculatedValue = null;
            int precision = 0;
            for (Operator operator : this.operators) {
                try {
                    String value = operator.getValue();
                    precision = Math.max(precision, StringUtils.getValuePrecision(value));
                    Double operatorValue = Double.parseDouble(value);
                    calculatedValue = calculatedValue != null ? calculatedValue + operatorValue : operatorValue;
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (calculatedValue == null)
                throw new IllegalValueException();
            else {
                // Divides by the operand count, so AVG(1,2,6) sums to 9 and divides by 3.
                calculatedValue = calculatedValue / operators.size();
                return StringUtils.formatWithPrecision(calculatedValue, precision);
            }
        }
    }

    private static class AbsoluteOp implements Operator {
        List<Operator> operators;

        AbsoluteOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            if (this.operators.size() > 0) {
                try {
                    // Only the first operand is used and any others are ignored; ABS(-2.5) gives
                    // 2.5.
                    double operatorValue = Double.parseDouble(this.operators.get(0).getValue());
                    operatorValue = Math.abs(operatorValue);
                    return Double.toString(operatorValue);
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            throw new IllegalValueException();
        }
    }

    /**
     * first operator: value to round
     * second operator: number of decimal places
     */
    private static class RoundOp implements Operator {
        List<Operator> operators;

        RoundOp(List<Operator> operators) {
            this.operators = operators;
        }

        private static double round(double value, Double precision) {
            // A missing or negative place count rounds to a whole number.
            if (precision == null || precision < 0) {
                precision = 0.0;
            }
            // The place count is cut to an int before 10^n, so ROUND(x,2.7) uses 2 places;
            // ROUND(3.14159,2) scales by 100, rounds 314.159 to 314 and divides back to 3.14.
            int scale = (int) Math.pow(10, precision.intValue());
            // Math.round rounds halves upward, so ROUND(-2.5) gives -2.0 and ROUND(2.5) gives 3.0.
            return (double) Math.round(value * scale) / scale;
        }

        @Override
        public String getValue() throws Exception {
            Double result = null;
            String value = operators.get(0).getValue();
            // The second operand is the number of decimal places; with one operand the value is
            // rounded to 0 places.
            if (operators.size() > 1) {
                String decimalPlaces = operators.get(1).getValue();
                try {
                    double valueDouble = Double.parseDouble(value);
                    Double decimalDouble = Double.parseDouble(decimalPlaces);
                    result = round(valueDouble, decimalDouble);
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            } else if (operators.size() > 0) {
                try {
                    double valueDouble = Double.parseDouble(value);
                    result = round(valueDouble, 0.0);
                } catch (NumberFormatException e) {
                    throw new IllegalValueException();
                }
            }
            if (result == null)
                throw new IllegalValueException();
            else
                return result.toString();
        }
    }

    /**
     * returns the value of the first operator
     */
    private static class AliasOp implements Operator {
        List<Operator> operators;

        AliasOp(List<Operator> operators) {
            this.operators = operators;
        }

        @Override
        public String getValue() throws Exception {
            int opSize = operators.size();
            // An empty list means every listed label was unknown, so #REF! makes the selector be
            // retried once the label exists.
            if (opSize == 0) {
                throw new EntryReferenceException();
            }
            // Returns the first operand whose value can be read, as-is without numeric parsing; an
            // entry with no values raises #VALUE! and is skipped, while other exceptions
            // propagate.
            for (Operator operator : operators) {
                try {
                    return operator.getValue();
                } catch (IllegalValueException e) {
                    continue;
                }
            }
            // Reached only when every operand was an entry with no values.
            throw new IllegalValueException();
        }
    }
}
