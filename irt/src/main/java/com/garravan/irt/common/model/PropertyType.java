package com.garravan.irt.common.model;

/**
 * Kinds of the properties recorded for a run step of a CPI message: a plain run step property, or
 * a message header or an exchange property taken from the trace. The title is the label that
 * qualifies a property name, e.g. "Header".
 */
public enum PropertyType {
    RUN_STEP_PROPERTY("RunStepProperty"),
    TRACE_MESSAGE_HEADER("Header"),
    TRACE_MESSAGE_EXCHANGE("Property");

    private final String title;

    PropertyType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
