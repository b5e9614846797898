package com.fendenex.common;

/** Kinds of alarm counted in the system status. */
public enum AlarmType {
    ALARM, WARNING, INFO, DOWN
}
