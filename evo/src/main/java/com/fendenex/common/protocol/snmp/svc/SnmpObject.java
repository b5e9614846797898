package com.fendenex.common.protocol.snmp.svc;

import org.snmp4j.smi.Variable;

/**
 * A value to send or a value received in an SNMP variable binding.
 */
public class SnmpObject {

    private final Variable var;

    public SnmpObject(Variable var) {
        this.var = var;
    }

    public Variable getVar() {
        return var;
    }

    /**
     * The value as text: with numericThenStr a numeric value is given as its number, any other as
     * its string form; otherwise always the string form. Empty for no value.
     */
    public String getValue(boolean numericThenStr) {
        if (var == null) {
            return "";
        }
        if (numericThenStr) {
            try {
                return String.valueOf(var.toLong());
            } catch (UnsupportedOperationException e) {
                return var.toString();
            }
        }
        return var.toString();
    }
}
