package com.fendenex.environet.evo.metadata.svc;

/**
 * Units of point values, with the symbol shown beside a value.
 */
public enum SystemUnits {
    AMPERE("A"),
    CELSIUS("\u00B0C"),
    DEGREES_PHASE("\u00B0"),
    FAHRENHEIT("\u00B0F"),
    HERTZ("Hz"),
    KILOVOLT_AMPERE("kVA"),
    KILOVOLT_AMPERE_REACTIVE("kVAR"),
    KILOWATT("kW"),
    KILOWATT_HOUR("kWh"),
    PERCENT("%"),
    POWER_FACTOR("PF"),
    VOLT("V");

    private final String symbol;

    SystemUnits(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
