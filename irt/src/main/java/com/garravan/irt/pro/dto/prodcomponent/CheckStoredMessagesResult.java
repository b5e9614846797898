/*
 * Result of checking stored messages: a total count, a total size, and the matching messages
 * grouped by owner and agent. Lombok adds a no-argument constructor and a static create taking the
 * three fields in declaration order.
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
public class CheckStoredMessagesResult {

    private int totalCount;
    /**
     * A long, unlike the int count, so a large total size does not overflow.
     */
    private long totalSize;
    /**
     * Empty after no-argument construction; create stores whatever list it is given, null
     * included.
     */
    private List<MessagesInfo> messagesInfoList = new ArrayList<>();

    public int getTotalCount() {
        return this.totalCount;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public List<MessagesInfo> getMessagesInfoList() {
        return this.messagesInfoList;
    }

    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
    }

    public void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }

    public void setMessagesInfoList(final List<MessagesInfo> messagesInfoList) {
        this.messagesInfoList = messagesInfoList;
    }
}
