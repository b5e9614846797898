/*
 * Rewrites the name of a dependent tracked object when an object it refers to is renamed. The
 * dependent name is parsed according to the dependent's type. Its party, or its party|component
 * pair, is compared with the old target name and replaced by the parts of the new target name on a
 * match. The identifier is then returned through its toString; names that don't match keep their
 * parsed parts unchanged.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

public class TrackedObjectNameMappingUtils {

    public static String calculateNewDependentObjectName(
        TrackedObjectType trackedObjectType,
        String dependentObjectName,
        String oldTargetObjectName,
        String newTargetObjectName
    ) {
        switch (trackedObjectType) {
            // For components and systems the target is a party: only the party id is compared with
            // the old name, and the new target name is used as the party id as is.
            case COMPONENT:
            case SYSTEM: {
                CommunicationComponentID communicationComponentID = TrackedObject.getCommunicationComponentIDFromName(dependentObjectName);
                if (communicationComponentID.getPartyID().equals(oldTargetObjectName)) {
                    communicationComponentID.setPartyID(newTargetObjectName);
                }
                return communicationComponentID.toString();
            }
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT: {
                // The new target is parsed as a component name so that its party and component ids
                // can be copied separately.
                CommunicationComponentID newCommunicationComponentID = TrackedObject.getCommunicationComponentIDFromName(newTargetObjectName);

                MessageHeaderID messageHeaderID = TrackedObject.getMessageHeaderIdFromName(dependentObjectName);

                // Old target names are compared in party|component form, for example P1|C1. Sender
                // and receiver are checked independently, so a header whose sender and receiver
                // are both P1|C1 has both sides renamed.
                String sender = String.format("%s|%s", messageHeaderID.getSenderPartyID(), messageHeaderID.getSenderComponentID());
                if (sender.equals(oldTargetObjectName)) {
                    messageHeaderID.setSenderPartyID(newCommunicationComponentID.getPartyID());
                    messageHeaderID.setSenderComponentID(newCommunicationComponentID.getComponentID());
                }

                String receiver = String.format("%s|%s", messageHeaderID.getReceiverPartyID(), messageHeaderID.getReceiverComponentID());
                if (receiver.equals(oldTargetObjectName)) {
                    messageHeaderID.setReceiverPartyID(newCommunicationComponentID.getPartyID());
                    messageHeaderID.setReceiverComponentID(newCommunicationComponentID.getComponentID());
                }
                return messageHeaderID.toString();
            }
            case CHANNEL: {
                CommunicationChannelID communicationChannelID = TrackedObject.getCommunicationChannelIDFromName(dependentObjectName);
                String partyAndComponent = String.format("%s|%s", communicationChannelID.getPartyID(), communicationChannelID.getComponentID());
                if (partyAndComponent.equals(oldTargetObjectName)) {
                    // Only the channel's party and component are rewritten; the other parts of the
                    // parsed channel identifier stay as they were.
                    CommunicationComponentID newCommunicationComponentID = TrackedObject.getCommunicationComponentIDFromName(newTargetObjectName);
                    communicationChannelID.setPartyID(newCommunicationComponentID.getPartyID());
                    communicationChannelID.setComponentID(newCommunicationComponentID.getComponentID());
                }
                return communicationChannelID.toString();
            }
            default:
                // Any other type is rejected with an exception rather than having its name
                // returned unchanged.
                throw new IllegalArgumentException(String.format("Object type %s is not supported for tracked object name mapping", trackedObjectType));
        }
    }

}
