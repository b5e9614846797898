/*
 * Carries the state of one model update step: a change list ID, an agent, and a map from message
 * header IDs to receiver interface lists. All three are mutable through setters, and the map
 * getter never returns null.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.Agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcoXiModelUpdateContext{
    private ChangeListID changeListId;
    private Agent agent;
    private Map<MessageHeaderID, List<ReceiverInterfaces>> icoReceiverInterfaces;

    /**
     * A null map, whether from the constructor or the setter, is replaced by an empty mutable
     * HashMap on first call; the stored instance itself is returned, so entries callers add
     * persist.
     */
    public Map<MessageHeaderID, List<ReceiverInterfaces>> getIcoReceiverInterfaces() {
        if (icoReceiverInterfaces == null) {
            icoReceiverInterfaces = new HashMap<>();
        }
        return icoReceiverInterfaces;
    }

    public IcoXiModelUpdateContext(final ChangeListID changeListId, final Agent agent, final Map<MessageHeaderID, List<ReceiverInterfaces>> icoReceiverInterfaces) {
        this.changeListId = changeListId;
        this.agent = agent;
        // The given map is stored without copying, so caller and context share it.
        this.icoReceiverInterfaces = icoReceiverInterfaces;
    }

    public ChangeListID getChangeListId() {
        return this.changeListId;
    }

    public Agent getAgent() {
        return this.agent;
    }

    public void setChangeListId(final ChangeListID changeListId) {
        this.changeListId = changeListId;
    }

    public void setAgent(final Agent agent) {
        this.agent = agent;
    }

    public void setIcoReceiverInterfaces(final Map<MessageHeaderID, List<ReceiverInterfaces>> icoReceiverInterfaces) {
        this.icoReceiverInterfaces = icoReceiverInterfaces;
    }

    @Override
    public String toString() {
        // The receiver interface map is left out of this text.
        return "IcoXiModelUpdateContext(changeListId=" + this.getChangeListId() + ", agent=" + this.getAgent() + ")";
    }
}
