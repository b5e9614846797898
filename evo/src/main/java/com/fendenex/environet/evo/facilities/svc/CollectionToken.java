package com.fendenex.environet.evo.facilities.svc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One token of a collection (derived point) formula, as CollectionFormulaParser reads it.
 *
 * Token types: 0 unparsable, 1 operator, 2 parenthesised group, 3 number, 4 braced reference that
 * is not a UUID, 5 function, 6 logical operator, 8 quoted string, 9 braced point UUID. The
 * subtype names the operator, grouping character, function or logical operator.
 */
public class CollectionToken {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_OPERATION = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_REFERENCE = 4;
    public static final int TYPE_FUNCTION = 5;
    public static final int TYPE_LOGICAL = 6;
    public static final int TYPE_STRING = 8;
    public static final int TYPE_POINT_UUID = 9;

    /** Operator subtypes. */
    public static final int OP_ADD = 11;
    public static final int OP_SUBTRACT = 12;
    public static final int OP_MULTIPLY = 13;
    public static final int OP_DIVIDE = 14;
    public static final int OP_MODULO = 15;
    public static final int OP_POWER = 16;
    public static final int OP_LESS = 17;
    public static final int OP_GREATER = 18;
    public static final int OP_EQUAL = 19;

    /** Grouping subtypes: opening parenthesis, a whole group, closing parenthesis. */
    public static final int GROUP_OPEN = 21;
    public static final int GROUP = 22;
    public static final int GROUP_CLOSE = 23;

    /** Function subtypes; PREVIOUS_VALUE takes its operand without a parameter list. */
    public static final int FUNCTION_AVERAGE = 30;
    public static final int FUNCTION_MAX = 31;
    public static final int FUNCTION_MIN = 32;
    public static final int FUNCTION_SUM = 33;
    public static final int FUNCTION_PRODUCT = 34;
    public static final int FUNCTION_DELTA_TIME = 35;
    public static final int FUNCTION_NET_CONSUMPTION = 36;
    public static final int FUNCTION_PREVIOUS_VALUE = 37;

    /** Logical subtypes. */
    public static final int LOGICAL_AND = 40;
    public static final int LOGICAL_OR = 41;
    public static final int LOGICAL_NOT = 42;

    private static final char SEPARATOR = ',';

    private static final Map<String, Integer> FUNCTIONS = new HashMap<>();
    private static final Map<String, Integer> LOGICALS = new HashMap<>();

    static {
        FUNCTIONS.put("average", FUNCTION_AVERAGE);
        FUNCTIONS.put("max", FUNCTION_MAX);
        FUNCTIONS.put("min", FUNCTION_MIN);
        FUNCTIONS.put("sum", FUNCTION_SUM);
        FUNCTIONS.put("product", FUNCTION_PRODUCT);
        FUNCTIONS.put("deltatime", FUNCTION_DELTA_TIME);
        FUNCTIONS.put("netconsumption", FUNCTION_NET_CONSUMPTION);
        FUNCTIONS.put("previousvalue", FUNCTION_PREVIOUS_VALUE);
        LOGICALS.put("and", LOGICAL_AND);
        LOGICALS.put("or", LOGICAL_OR);
        LOGICALS.put("not", LOGICAL_NOT);
    }

    private final int tokenType;
    private final int tokenSubType;
    private final String name;
    private final double value;

    public CollectionToken(int tokenType) {
        this(tokenType, 0, null, 0);
    }

    public CollectionToken(int tokenType, int tokenSubType) {
        this(tokenType, tokenSubType, null, 0);
    }

    public CollectionToken(int tokenType, String name) {
        this(tokenType, 0, name, 0);
    }

    public CollectionToken(int tokenType, double value) {
        this(tokenType, 0, null, value);
    }

    public CollectionToken(int tokenType, int tokenSubType, String name) {
        this(tokenType, tokenSubType, name, 0);
    }

    private CollectionToken(int tokenType, int tokenSubType, String name, double value) {
        this.tokenType = tokenType;
        this.tokenSubType = tokenSubType;
        this.name = name;
        this.value = value;
    }

    public int getTokenType() {
        return tokenType;
    }

    public int getTokenSubType() {
        return tokenSubType;
    }

    /** The reference, string, group content or function name of the token. */
    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public static char getSeparatorChar() {
        return SEPARATOR;
    }

    /** The operator subtype of the character, or 0 when it is no operator. */
    public static int operation(char ch) {
        switch (ch) {
            case '+':
                return OP_ADD;
            case '-':
                return OP_SUBTRACT;
            case '*':
                return OP_MULTIPLY;
            case '/':
                return OP_DIVIDE;
            case '%':
                return OP_MODULO;
            case '^':
                return OP_POWER;
            case '<':
                return OP_LESS;
            case '>':
                return OP_GREATER;
            case '=':
                return OP_EQUAL;
            default:
                return 0;
        }
    }

    /** GROUP_OPEN for '(', GROUP_CLOSE for ')', 0 otherwise. */
    public static int grouping(char ch) {
        if (ch == '(') {
            return GROUP_OPEN;
        }
        if (ch == ')') {
            return GROUP_CLOSE;
        }
        return 0;
    }

    /** A function token for the name (any case), or null when no function has it. */
    public static CollectionToken function(String name) {
        Integer subType = name == null ? null : FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
        return subType == null ? null : new CollectionToken(TYPE_FUNCTION, subType, name);
    }

    /** A logical operator token for the name (any case), or null. */
    public static CollectionToken logical(String name) {
        Integer subType = name == null ? null : LOGICALS.get(name.toLowerCase(Locale.ROOT));
        return subType == null ? null : new CollectionToken(TYPE_LOGICAL, subType, name);
    }

    /** The formula text that references a point: {id}. */
    public static String createPointReference(String pointId) {
        return "{" + pointId + "}";
    }

    /** The formula text of a function call: name(p1,p2,...). */
    public static String createFunctionReference(String functionName, String[] parameters) {
        StringBuilder sb = new StringBuilder(functionName).append('(');
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) {
                    sb.append(SEPARATOR);
                }
                sb.append(parameters[i]);
            }
        }
        return sb.append(')').toString();
    }
}
