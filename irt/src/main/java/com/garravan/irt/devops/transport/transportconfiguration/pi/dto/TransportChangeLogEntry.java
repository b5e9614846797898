/*
 * Describes one change log line: where the change happened, which operation it was, its old and
 * new values, and a text. The private constructor forces creation through the static factories.
 * Each factory sets only the fields that fit its operation and leaves the rest null. Lombok adds
 * getters, setters, and equals and hashCode over all five fields, so two entries with the same
 * content compare equal, for example when lists of entries are compared.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
@EqualsAndHashCode
public class TransportChangeLogEntry implements Serializable {

    private String contextOfChange;

    private ChangeOperation changeOperation;

    private String oldValue;

    private String newValue;

    private String changesText;

    /**
     * Sets newValue and leaves oldValue null, since a created item has no earlier value.
     */
    public static TransportChangeLogEntry createForCreation(String contextOfChange, String newValue, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangeOperation(ChangeOperation.CREATION);
        transportLog.setNewValue(newValue);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * Sets oldValue and leaves newValue null, since a deleted item has no later value.
     */
    public static TransportChangeLogEntry createForDeletion(String contextOfChange, String oldValue, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangeOperation(ChangeOperation.DELETION);
        transportLog.setOldValue(oldValue);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * The only fixed-operation factory that fills both oldValue and newValue.
     */
    public static TransportChangeLogEntry createForChange(String contextOfChange, String oldValue, String newValue, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangeOperation(ChangeOperation.CHANGE);
        transportLog.setOldValue(oldValue);
        transportLog.setNewValue(newValue);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * Leaves both values null; only the context, the operation and the text are set.
     */
    public static TransportChangeLogEntry createForNotChanged(String contextOfChange, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setChangeOperation(ChangeOperation.NOT_CHANGED);
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * Sets every field from the arguments as given, whatever the operation is. For example,
     * DELETION with a non-null newValue is stored unchanged.
     */
    public static TransportChangeLogEntry createTransportChangeLogEntry(String contextOfChange, ChangeOperation changeOperation, String oldValue, String newValue, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangeOperation(changeOperation);
        transportLog.setOldValue(oldValue);
        transportLog.setNewValue(newValue);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * Works like the five-argument overload but leaves oldValue and newValue null.
     */
    public static TransportChangeLogEntry createTransportChangeLogEntry(String contextOfChange, ChangeOperation changeOperation, String changesText) {
        TransportChangeLogEntry transportLog = new TransportChangeLogEntry();
        transportLog.setContextOfChange(contextOfChange);
        transportLog.setChangeOperation(changeOperation);
        transportLog.setChangesText(changesText);
        return transportLog;
    }

    /**
     * Instances come only from the factories above, but the setters can still change any field
     * afterwards.
     */
    private TransportChangeLogEntry() {
    }
}
