/*
 * Kinds of error record, one for each WsErrorInfo subtype's getType.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.errorinfo;

public enum WsErrorType {
    INCONSISTENT_ADAPTER_ENGINE,
    IGNORED_RECEIVER_INTERFACE_OR_MAPPING_CONDITION
}
