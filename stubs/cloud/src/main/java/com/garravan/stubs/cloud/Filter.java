// Stand-in for the cloud systems' OData services: not their code, a plain reading of the filter forms the client sends.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An OData v2 $filter: eq, ne, gt, ge, lt, le, and, or, not, parentheses, property paths (A/B),
 * string, number, datetime'..' literals and the functions substringof, startswith, endswith,
 * tolower, toupper. Dates held as /Date(ms)/ compare with datetime literals by time.
 */
final class Filter {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:(datetime(?:offset)?'[^']*')|('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)(?![\\w.])|([A-Za-z_$][\\w/.$]*)|([(),]))");
    private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    private final List<String> tokens = new ArrayList<>();
    private int position;

    private Filter(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (end < text.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group().trim());
            end = matcher.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Cannot read $filter at: " + text.substring(end));
        }
    }

    static Predicate<JsonNode> parse(String text) {
        if (text == null || text.isBlank()) {
            return node -> true;
        }
        Filter filter = new Filter(text);
        Function<JsonNode, Object> expression = filter.or();
        if (filter.position != filter.tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + filter.tokens.get(filter.position) + " in $filter");
        }
        return node -> Boolean.TRUE.equals(expression.apply(node));
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private String next() {
        return tokens.get(position++);
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            throw new IllegalArgumentException("Expected " + token + " in $filter");
        }
    }

    private Function<JsonNode, Object> or() {
        Function<JsonNode, Object> left = and();
        while (peek().equals("or")) {
            next();
            Function<JsonNode, Object> a = left, b = and();
            left = node -> Boolean.TRUE.equals(a.apply(node)) || Boolean.TRUE.equals(b.apply(node));
        }
        return left;
    }

    private Function<JsonNode, Object> and() {
        Function<JsonNode, Object> left = comparison();
        while (peek().equals("and")) {
            next();
            Function<JsonNode, Object> a = left, b = comparison();
            left = node -> Boolean.TRUE.equals(a.apply(node)) && Boolean.TRUE.equals(b.apply(node));
        }
        return left;
    }

    private Function<JsonNode, Object> comparison() {
        if (peek().equals("not")) {
            next();
            Function<JsonNode, Object> operand = comparison();
            return node -> !Boolean.TRUE.equals(operand.apply(node));
        }
        Function<JsonNode, Object> left = operand();
        String operator = peek();
        // The OData v2 arithmetic operators add, sub, mul, div and mod are not read here. After an
        // operand they are left in place, so parse throws "Unexpected add" and the like, unlike
        // OData v2, which evaluates them.
        if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(operator)) {
            return left;
        }
        next();
        Function<JsonNode, Object> right = operand();
        return node -> {
            int order = compare(left.apply(node), right.apply(node));
            switch (operator) {
                case "eq": return order == 0;
                case "ne": return order != 0;
                case "gt": return order != Integer.MIN_VALUE && order > 0;
                case "ge": return order != Integer.MIN_VALUE && order >= 0;
                case "lt": return order != Integer.MIN_VALUE && order < 0;
                default: return order != Integer.MIN_VALUE && order <= 0;
            }
        };
    }

    private Function<JsonNode, Object> operand() {
        String token = next();
        if (token.equals("(")) {
            Function<JsonNode, Object> inner = or();
            expect(")");
            return inner;
        }
        if (token.startsWith("datetime")) {
            // The literal is read as UTC after dropping any Z. A datetimeoffset literal with a
            // numeric offset such as +02:00 fails in LocalDateTime.parse here, though OData v2
            // accepts it.
            String value = token.substring(token.indexOf('\'') + 1, token.length() - 1).replace("Z", "");
            long millis = LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli();
            return node -> millis;
        }
        if (token.startsWith("'")) {
            String value = token.substring(1, token.length() - 1).replace("''", "'");
            return node -> value;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            double value = Double.parseDouble(token);
            return node -> value;
        }
        if (token.equals("true") || token.equals("false")) {
            boolean value = Boolean.parseBoolean(token);
            return node -> value;
        }
        if (token.equals("null")) {
            return node -> null;
        }
        if (peek().equals("(")) {
            return function(token);
        }
        String[] path = token.split("/");
        return node -> value(node, path);
    }

    private Function<JsonNode, Object> function(String name) {
        expect("(");
        List<Function<JsonNode, Object>> arguments = new ArrayList<>();
        while (!peek().equals(")")) {
            arguments.add(or());
            if (peek().equals(",")) {
                next();
            }
        }
        expect(")");
        Function<JsonNode, String> a = node -> String.valueOf(arguments.get(0).apply(node));
        Function<JsonNode, String> b = node -> arguments.size() > 1 ? String.valueOf(arguments.get(1).apply(node)) : "";
        switch (name) {
            case "substringof": return node -> b.apply(node).contains(a.apply(node));
            case "startswith": return node -> a.apply(node).startsWith(b.apply(node));
            case "endswith": return node -> a.apply(node).endsWith(b.apply(node));
            case "tolower": return node -> a.apply(node).toLowerCase();
            case "toupper": return node -> a.apply(node).toUpperCase();
            // Only these five functions are known, and any other name throws. OData v2 also
            // defines length, indexof, substring, trim, concat, year and others.
            default: throw new IllegalArgumentException("Unknown function " + name + " in $filter");
        }
    }

    private static Object value(JsonNode node, String[] path) {
        JsonNode value = node;
        for (String name : path) {
            value = value == null ? null : value.get(name);
        }
        if (value == null || value.isNull()) {
            return null;
        }
        if (value.isNumber()) {
            return value.asDouble();
        }
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        Matcher date = DATE.matcher(value.asText());
        return date.matches() ? (Object) Long.parseLong(date.group(1)) : value.asText();
    }

    /** Order of two values; Integer.MIN_VALUE when they cannot be ordered (a null). */
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : Integer.MIN_VALUE;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException ex) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** A property value as it sorts: /Date(..)/ by time, numbers by value, the rest as text. */
    static Object sortValue(JsonNode node, String path) {
        return value(node, path.split("/"));
    }
}
