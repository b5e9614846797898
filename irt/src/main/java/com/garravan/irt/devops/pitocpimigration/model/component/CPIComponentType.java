/*
 * Kinds of step a generated CPI integration flow component can represent.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

public enum CPIComponentType {
    SENDER,
    RECEIVER,
    START_EVENT,
    START_MESSAGE_EVENT,
    ERROR_START_EVENT,
    END_EVENT,
    END_MESSAGE_EVENT,
    ERROR_END_EVENT,
    PARALLEL_MULTICAST,
    CONTENT_MODIFIER,
    XML_MODIFIER,
    MESSAGE_MAPPING,
    XSLT_MAPPING,

    /**
     * This constant and ABAP_MAPPING remain usable, but any reference produces a deprecation
     * warning.
     */
    @Deprecated
    JAVA_MAPPING,

    @Deprecated
    ABAP_MAPPING,
    GROOVY_SCRIPT,
    ROUTER,
    SPLITTER,
    FILTER,
    REQUEST_REPLY,
    PROCESS_CALL,
    IDEMPOTENT_PROCESS_CALL,
    SEND_STEP
}
