// Stand-in for the Niagara server (not the real station): evaluates the query parameters that
// evo's QueryBuilder writes ($filter, $orderby, $select, $skip, $top) on the JSON objects it keeps.
package com.garravan.stubs.niagara;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QueryFilter {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|,|'(?:[^']*)'|[^\\s(),']+)");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private QueryFilter(String text) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group(1));
            end = m.end();
        }
        if (!text.substring(end).isBlank()) {
            throw new IllegalArgumentException("Cannot read $filter at: " + text.substring(end));
        }
    }

    /** The objects the query parameters select, ordered and paged; the count before paging goes to total[0]. */
    static List<ObjectNode> apply(List<ObjectNode> all, Map<String, String> params, int[] total) {
        Predicate<JsonNode> filter = params.containsKey("$filter") && !params.get("$filter").isBlank()
                ? new QueryFilter(params.get("$filter")).parse() : o -> true;
        List<ObjectNode> matched = new ArrayList<>();
        for (ObjectNode o : all) {
            if (filter.test(o)) {
                matched.add(o);
            }
        }
        String orderBy = params.get("$orderby");
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<JsonNode> order = null;
            for (String segment : orderBy.trim().split("\\s*,\\s*")) {
                String[] parts = segment.trim().split("(?i)\\s+(?=(asc|desc)$)");
                String field = unquote(parts[0].trim());
                Comparator<JsonNode> c = (a, b) -> compare(value(a, field), value(b, field));
                if (parts.length > 1 && parts[1].equalsIgnoreCase("desc")) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            matched.sort(order);
        }
        total[0] = matched.size();
        long skip = parseLong(params.get("$skip"), 0);
        long top = parseLong(params.get("$top"), 0);
        List<ObjectNode> page = new ArrayList<>();
        for (int i = (int) Math.min(skip, matched.size()); i < matched.size() && (top <= 0 || page.size() < top); i++) {
            page.add(select(matched.get(i), params.get("$select")));
        }
        return page;
    }

    /** True when the object matches the filter text (null or blank matches everything). */
    static boolean matches(JsonNode o, String filterText) {
        return filterText == null || filterText.isBlank() || new QueryFilter(filterText).parse().test(o);
    }

    private static ObjectNode select(ObjectNode o, String select) {
        if (select == null || select.isBlank()) {
            return o;
        }
        ObjectNode copy = o.objectNode();
        copy.set("id", o.get("id"));
        for (String field : select.split("\\s*,\\s*")) {
            String top = unquote(field.trim()).split("\\.")[0];
            if (o.has(top)) {
                copy.set(top, o.get(top));
            }
        }
        return copy;
    }

    private Predicate<JsonNode> parse() {
        Predicate<JsonNode> p = expression();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(pos) + "' in $filter");
        }
        return p;
    }

    private Predicate<JsonNode> expression() {
        Predicate<JsonNode> left = term();
        while (pos < tokens.size() && (peek().equalsIgnoreCase("and") || peek().equalsIgnoreCase("or"))) {
            boolean and = next().equalsIgnoreCase("and");
            Predicate<JsonNode> right = term();
            left = and ? left.and(right) : left.or(right);
        }
        return left;
    }

    private Predicate<JsonNode> term() {
        String t = next();
        if (t.equals("(")) {
            Predicate<JsonNode> inner = expression();
            expect(")");
            return inner;
        }
        if (pos < tokens.size() && peek().equals("(")) {
            next();
            String field = unquote(next());
            List<String> args = new ArrayList<>();
            while (peek().equals(",")) {
                next();
                args.add(next());
            }
            expect(")");
            return function(t.toLowerCase(), field, args);
        }
        String field = unquote(t);
        String op = next().toLowerCase();
        String literal = next();
        return o -> {
            int c = compare(value(o, field), literal(literal));
            switch (op) {
                case "eq": return c == 0;
                case "ne": return c != 0;
                case "lt": return value(o, field) != null && c < 0;
                case "le": return value(o, field) != null && c <= 0;
                case "gt": return value(o, field) != null && c > 0;
                case "ge": return value(o, field) != null && c >= 0;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        };
    }

    private Predicate<JsonNode> function(String name, String field, List<String> args) {
        switch (name) {
            case "in": return o -> args.stream().anyMatch(a -> compare(value(o, field), literal(a)) == 0);
            case "between": return o -> value(o, field) != null && compare(value(o, field), literal(args.get(0))) >= 0
                    && compare(value(o, field), literal(args.get(1))) <= 0;
            case "isnull": return o -> value(o, field) == null;
            case "isnotnull": return o -> value(o, field) != null;
            case "startswith": return o -> text(o, field).startsWith(literal(args.get(0)).toLowerCase());
            case "endswith": return o -> text(o, field).endsWith(literal(args.get(0)).toLowerCase());
            case "contains": return o -> text(o, field).contains(literal(args.get(0)).toLowerCase());
            default: throw new IllegalArgumentException("Unknown function " + name);
        }
    }

    private static String text(JsonNode o, String field) {
        String v = value(o, field);
        return v == null ? "\u0000" : v.toLowerCase();
    }

    /** The field's value as text, following dotted paths; null when absent. */
    static String value(JsonNode o, String field) {
        JsonNode n = o;
        for (String part : field.split("\\.")) {
            n = n == null ? null : n.get(part);
        }
        return n == null || n.isNull() || n.isContainerNode() ? null : n.asText();
    }

    private static String literal(String token) {
        return token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
    }

    private static String unquote(String token) {
        return literal(token);
    }

    /** Numbers compare as numbers, other text case-insensitively; null sorts first. */
    static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + s);
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("$filter ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        if (!next().equals(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in $filter");
        }
    }
}
