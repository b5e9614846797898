/*
 * Device types, of which RACK is the only constant.
 */
package com.fendenex.common;

public enum DeviceType {
    RACK;
}
