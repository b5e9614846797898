/*
 * Names one tracked object of an integration directory transport and gives its tracked type, with
 * one factory method per object kind. Party and configuration scenario objects keep the string
 * they are given. All other kinds use the toString of their directory ID, so the stored name
 * follows that ID's text form.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TransportedProObject extends TransportedObject {

    /**
     * Holds either the caller's raw string or the toString of a directory ID, depending on which
     * factory built the object.
     */
    private String objectName;
    private TrackedObjectType objectType;

    public TransportedProObject(String objectName, TrackedObjectType objectType) {
        this.objectName = objectName;
        this.objectType = objectType;
    }

    /**
     * The party ID string is stored unchanged as the object name.
     */
    public static TransportedProObject createForParty(String partyId) {
        return new TransportedProObject(partyId, TrackedObjectType.PARTY);
    }

    /**
     * Business components and business systems share the same ID class; only the chosen factory
     * decides between COMPONENT and SYSTEM.
     */
    public static TransportedProObject createForBusinessComponent(CommunicationComponentID businessComponentId) {
        return new TransportedProObject(businessComponentId.toString(), TrackedObjectType.COMPONENT);
    }

    /**
     * Same ID class as createForBusinessComponent, but the object is tagged SYSTEM.
     */
    public static TransportedProObject createForBusinessSystem(CommunicationComponentID businessSystemId) {
        return new TransportedProObject(businessSystemId.toString(), TrackedObjectType.SYSTEM);
    }

    /**
     * A null channel ID fails on toString before any object is created.
     */
    public static TransportedProObject createForCommunicationChannel(CommunicationChannelID communicationChannelId) {
        return new TransportedProObject(communicationChannelId.toString(), TrackedObjectType.CHANNEL);
    }

    /**
     * Integrated configurations, sender agreements, receiver agreements and receiver
     * determinations are all keyed by a message header ID; the factory picks the type.
     */
    public static TransportedProObject createForIntegratedConfiguration(MessageHeaderID integratedConfigurationId) {
        return new TransportedProObject(integratedConfigurationId.toString(), TrackedObjectType.ICO);
    }

    public static TransportedProObject createForSenderAgreement(MessageHeaderID senderAgreementId) {
        return new TransportedProObject(senderAgreementId.toString(), TrackedObjectType.SENDER_AGREEMENT);
    }

    public static TransportedProObject createForReceiverAgreement(MessageHeaderID receiverAgreementId) {
        return new TransportedProObject(receiverAgreementId.toString(), TrackedObjectType.RECEIVER_AGREEMENT);
    }

    public static TransportedProObject createForReceiverDetermination(MessageHeaderID receiverDeterminationId) {
        return new TransportedProObject(receiverDeterminationId.toString(), TrackedObjectType.RECEIVER_DETERMINATION);
    }

    /**
     * Like parties, the scenario ID is used as given, with no conversion.
     */
    public static TransportedProObject createForConfigurationScenario(String configurationScenarioId) {
        return new TransportedProObject(configurationScenarioId, TrackedObjectType.SCENARIO);
    }
}
