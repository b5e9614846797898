/*
 * Holds user-facing message text shared across the application.
 */
package com.garravan.irt.constants;

public class LabelConstants {

    /**
     * When passed through String.format, the %s receives the error details, placed on their own
     * line after the embedded newline.
     */
    public static final String BUSINESS_WARNING_AGENT_CONFIGURATION = "Couldn’t fetch global staging/logging configuration from agent system, see error details below. " +
        "You can ignore it and proceed agent creation/update without automatic determination of global staging/logging configuration but that may increase amount of manual steps required to configure integration objects for testing. As an alternative, you can define global staging/logging configuration manually as described in help article. Click on (?) button near the checkbox to learn more about it.\n" +
        "Error details: %s";
}
