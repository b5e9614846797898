package com.fendenex.common;

/** Device models offered for devices, with their display names. */
public enum DeviceModel {
    GENERIC("Generic"),
    OTHER("Other");

    private final String displayName;

    DeviceModel(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
