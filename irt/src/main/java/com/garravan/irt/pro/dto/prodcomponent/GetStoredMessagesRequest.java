/*
 * Request listing the owner/agent message groups whose stored messages are to be fetched. It uses
 * the same MessagesInfo element type as CheckStoredMessagesResult.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@NoArgsConstructor
@AllArgsConstructor(staticName = "create")
@ToString
public class GetStoredMessagesRequest {

    /**
     * Empty unless set; create stores its argument as is.
     */
    private List<MessagesInfo> messagesInfoList = new ArrayList<>();

    public List<MessagesInfo> getMessagesInfoList() {
        return this.messagesInfoList;
    }

    public void setMessagesInfoList(final List<MessagesInfo> messagesInfoList) {
        this.messagesInfoList = messagesInfoList;
    }
}
