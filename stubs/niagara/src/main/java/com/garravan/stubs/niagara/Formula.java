// Stand-in for the Niagara server (not the real station): evaluates a collection formula the way
// the station's formula test does, arithmetic over point references written {pointId}.
package com.garravan.stubs.niagara;

import java.util.function.Function;

final class Formula {

    private final String text;
    private final Function<String, Double> pointValue;
    private int pos;

    private Formula(String text, Function<String, Double> pointValue) {
        this.text = text;
        this.pointValue = pointValue;
    }

    /** The formula's value; point references resolve through the function (null: no value). */
    static double evaluate(String text, Function<String, Double> pointValue) {
        Formula f = new Formula(text, pointValue);
        double v = f.sum();
        f.skipSpace();
        if (f.pos < text.length()) {
            throw new IllegalArgumentException("Unexpected '" + text.charAt(f.pos) + "' at " + f.pos);
        }
        return v;
    }

    private double sum() {
        double v = product();
        while (true) {
            skipSpace();
            if (eat('+')) {
                v += product();
            } else if (eat('-')) {
                v -= product();
            } else {
                return v;
            }
        }
    }

    private double product() {
        double v = unary();
        while (true) {
            skipSpace();
            if (eat('*')) {
                v *= unary();
            } else if (eat('/')) {
                double d = unary();
                if (d == 0) {
                    throw new IllegalArgumentException("Division by zero");
                }
                v /= d;
            } else {
                return v;
            }
        }
    }

    private double unary() {
        skipSpace();
        if (eat('-')) {
            return -unary();
        }
        if (eat('(')) {
            double v = sum();
            skipSpace();
            if (!eat(')')) {
                throw new IllegalArgumentException("Missing ')' at " + pos);
            }
            return v;
        }
        if (eat('{')) {
            int end = text.indexOf('}', pos);
            if (end < 0) {
                throw new IllegalArgumentException("Missing '}' at " + pos);
            }
            String id = text.substring(pos, end).trim();
            pos = end + 1;
            Double v = pointValue.apply(id);
            if (v == null) {
                throw new IllegalArgumentException("Point " + id + " has no value");
            }
            return v;
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException(pos < text.length() ? "Unexpected '" + text.charAt(pos) + "' at " + pos : "Formula ends too early");
        }
        return Double.parseDouble(text.substring(start, pos));
    }

    private boolean eat(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
