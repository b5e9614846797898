package com.fendenex.common;

/** Manufacturers offered for devices. */
public enum DeviceManufacturer {
    GENERIC, OTHER
}
