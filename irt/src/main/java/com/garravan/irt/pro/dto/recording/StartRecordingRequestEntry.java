/*
 * Holds one agent and the recording request items gathered for it, creating the item list on first
 * access so callers can add to it without a null check.
 */
package com.garravan.irt.pro.dto.recording;

import com.garravan.irt.common.model.Agent;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class StartRecordingRequestEntry {

    private Agent agent;

    private List<StartRecordingRequestEntryItem> startRecordingRequestEntryItems;

    public StartRecordingRequestEntry(Agent agent) {
        this.agent = agent;
    }

    /**
     * Replaces the generated getter: the first call stores a new empty LinkedList, and later calls
     * return that same list, so items added through the returned list stay in this entry, and
     * setting null makes the next call start a fresh list.
     */
    public List<StartRecordingRequestEntryItem> getStartRecordingRequestEntryItems() {
        if (startRecordingRequestEntryItems == null) {
            startRecordingRequestEntryItems = new LinkedList<>();
        }
        return startRecordingRequestEntryItems;
    }
}
