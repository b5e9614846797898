package com.fendenex.environet.evo.facilities.jaxrs.dto.svc;

import com.fendenex.environet.evo.facilities.svc.ElectricalProperty;

/**
 * The columns of the circuit CSV file, in column order: the circuit's own fields, its point
 * fields (each tied to the electrical property of the same name where there is one), then the
 * rack fields.
 */
public enum CircuitField {
    CIRCUIT_DISPLAY_NAME(Kind.STRING),
    SITE(Kind.OTHER),
    DEVICE(Kind.OTHER),
    CIRCUIT_TYPE(Kind.STRING),
    DIRECTION(Kind.STRING),
    PHASE(Kind.STRING),
    ENCLOSURE_POSITION(Kind.STRING),
    AMPS(Kind.POINT), AMPS_A(Kind.POINT), AMPS_B(Kind.POINT), AMPS_C(Kind.POINT),
    AMPS_N(Kind.POINT), AMPS_EARTH(Kind.POINT), AMPS_DEMAND(Kind.POINT), AMPS_DEMAND_MAX(Kind.POINT),
    AMPS_MAX(Kind.POINT), AMPS_AVG(Kind.POINT), AMPS_UNBALANCE(Kind.POINT), BREAKER_SIZE(Kind.POINT),
    LOAD_PERCENT(Kind.POINT), LOAD_PERCENT_A(Kind.POINT), LOAD_PERCENT_B(Kind.POINT), LOAD_PERCENT_C(Kind.POINT),
    VOLTS(Kind.POINT), VOLTS_AN(Kind.POINT), VOLTS_BN(Kind.POINT), VOLTS_CN(Kind.POINT),
    VOLTS_AB(Kind.POINT), VOLTS_BC(Kind.POINT), VOLTS_CA(Kind.POINT),
    VOLTS_LN_AVG(Kind.POINT), VOLTS_LL_AVG(Kind.POINT), VOLTS_UNBALANCE(Kind.POINT),
    PF(Kind.POINT), PF_A(Kind.POINT), PF_B(Kind.POINT), PF_C(Kind.POINT),
    PHASE_ANGLE(Kind.POINT), PHASE_ANGLE_A(Kind.POINT), PHASE_ANGLE_B(Kind.POINT), PHASE_ANGLE_C(Kind.POINT),
    KW(Kind.POINT), KW_A(Kind.POINT), KW_B(Kind.POINT), KW_C(Kind.POINT),
    KW_DEMAND(Kind.POINT), KW_DEMAND_MAX(Kind.POINT), KW_MAX(Kind.POINT),
    KWH(Kind.POINT), KWH_A(Kind.POINT), KWH_B(Kind.POINT), KWH_C(Kind.POINT),
    KVA(Kind.POINT), KVA_A(Kind.POINT), KVA_B(Kind.POINT), KVA_C(Kind.POINT),
    KVAR(Kind.POINT), KVAR_A(Kind.POINT), KVAR_B(Kind.POINT), KVAR_C(Kind.POINT),
    FREQUENCY(Kind.POINT), FREQUENCY_A(Kind.POINT), FREQUENCY_B(Kind.POINT), FREQUENCY_C(Kind.POINT),
    RACK(Kind.OTHER),
    RACK_SITE(Kind.OTHER),
    RACK_FEED(Kind.OTHER);

    private enum Kind {
        STRING, POINT, OTHER
    }

    private final Kind kind;

    CircuitField(Kind kind) {
        this.kind = kind;
    }

    /** The column header: the words of the name, capitalised ("Load Percent A"). */
    public String getHeader() {
        StringBuilder header = new StringBuilder();
        for (String word : name().split("_")) {
            if (header.length() > 0) {
                header.append(' ');
            }
            header.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return header.toString();
    }

    public boolean isStringValue() {
        return kind == Kind.STRING;
    }

    public boolean isPointDataValue() {
        return kind == Kind.POINT;
    }

    /** The electrical property of a point column, or null. */
    public ElectricalProperty getElectricalProperty() {
        if (kind != Kind.POINT) {
            return null;
        }
        try {
            return ElectricalProperty.valueOf(name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The field whose header (or name) is the given text, ignoring case; null if none. */
    public static CircuitField getCircuitField(String header) {
        if (header == null) {
            return null;
        }
        String text = header.trim();
        for (CircuitField field : values()) {
            if (field.getHeader().equalsIgnoreCase(text) || field.name().equalsIgnoreCase(text)) {
                return field;
            }
        }
        return null;
    }
}
