/*
 * Lists every kind of flow step a migrated integration flow can contain; each CPIFlowComponent
 * carries exactly one of these values.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

public enum CPIComponentType {
    SENDER, RECEIVER, START_EVENT, START_MESSAGE_EVENT, ERROR_START_EVENT, END_EVENT, END_MESSAGE_EVENT, ERROR_END_EVENT,
    PARALLEL_MULTICAST, CONTENT_MODIFIER, XML_MODIFIER, MESSAGE_MAPPING, XSLT_MAPPING, @Deprecated JAVA_MAPPING, @Deprecated ABAP_MAPPING, GROOVY_SCRIPT, ROUTER,
    SPLITTER, FILTER, REQUEST_REPLY, PROCESS_CALL, SEND_STEP
}
