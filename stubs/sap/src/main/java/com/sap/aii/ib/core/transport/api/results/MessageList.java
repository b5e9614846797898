// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.results;

import java.util.List;

/** Messages of a result; its text is the messages one a line, empty when there are none. */
public class MessageList {

    private final List<String> messages;

    public MessageList(List<String> messages) {
        this.messages = messages == null ? List.of() : List.copyOf(messages);
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}
