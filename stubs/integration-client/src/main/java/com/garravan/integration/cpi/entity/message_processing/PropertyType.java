// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.message_processing;

public enum PropertyType {
    RUN_STEP_PROPERTY,
    TRACE_MESSAGE_HEADER,
    TRACE_MESSAGE_EXCHANGE
}
