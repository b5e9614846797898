// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.transport.api.results;

/** The errors of an import. */
public class ErrorList {

    private final MessageList messageList;

    public ErrorList(MessageList messageList) {
        this.messageList = messageList;
    }

    public MessageList getMessageList() {
        return messageList;
    }
}
