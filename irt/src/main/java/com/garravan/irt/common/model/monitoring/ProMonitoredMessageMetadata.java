/*
 * Metadata subclass holding routing fields such as sender, receiver, interface, status and timing,
 * with a status check for re-polling.
 */
package com.garravan.irt.common.model.monitoring;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@ToString(callSuper = true)
@Setter
@Getter
public class ProMonitoredMessageMetadata extends MonitoredMessageMetadata {

    private String serializedAfdId;
    private String referenceId;
    private String parentId;
    private String messageKey;
    private String scenarioId;
    private String status;
    private Date startTime;
    private Date endTime;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;

    private MonitoredMessage monitoredMessage;

    public boolean needToPollAgain() {
        // Case-sensitive match on two status values; a null or any other status returns false.
        return "waiting".equals(status) || "toBeDelivered".equals(status);
    }
}
