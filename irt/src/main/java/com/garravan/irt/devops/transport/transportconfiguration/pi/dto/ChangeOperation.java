/*
 * Lists the kinds of change a log entry can record, each with a readable title returned by
 * getTitle.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

public enum ChangeOperation {

    NOT_CHANGED("Not changed"),
    CREATION("Creation"),
    DELETION("Deletion"),
    CHANGE("Change");

    private final String title;

    ChangeOperation(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
