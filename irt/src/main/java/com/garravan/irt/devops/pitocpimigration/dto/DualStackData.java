/*
 * Groups one agent's directory configuration: a receiver determination, a sender agreement,
 * receiver agreements and interface determinations, each readable and writable on its own.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.InterfaceDetermination;
import com.garravan.integration.directory.dto.ReceiverDetermination;
import com.garravan.irt.common.model.IntegrationObject;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * Lombok supplies the no-arg constructor and a toString that covers all five fields.
 */
@NoArgsConstructor
@ToString
public class DualStackData {

    @Getter
    @Setter
    private String agentId;
    @Getter
    @Setter
    private ReceiverDetermination receiverDetermination;
    @Getter
    @Setter
    private IntegrationObject senderAgreement;
    @Getter
    @Setter
    private List<IntegrationObject> receiverAgreements;
    @Getter
    @Setter
    private List<InterfaceDetermination> interfaceDeterminations;

    /**
     * Stores each list reference as passed without copying, so later changes to the caller's lists
     * show through here; null arguments are accepted.
     */
    public DualStackData(String agentId,
                         ReceiverDetermination receiverDetermination,
                         IntegrationObject senderAgreement,
                         List<IntegrationObject> receiverAgreements,
                         List<InterfaceDetermination> interfaceDeterminations) {

        this.agentId = agentId;
        this.receiverDetermination = receiverDetermination;
        this.senderAgreement = senderAgreement;
        this.receiverAgreements = receiverAgreements;
        this.interfaceDeterminations = interfaceDeterminations;
    }
}
