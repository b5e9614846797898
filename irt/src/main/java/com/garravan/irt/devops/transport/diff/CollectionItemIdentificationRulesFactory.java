/*
 * Returns the rules that pick out repeated XML elements and key them, per tracked object type.
 * Each rule pairs an XPath selecting the repeated element with an XPath concat expression that
 * builds its key from child values. ICO gets four rules, CHANNEL gets one, and every other type
 * gets an empty list.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

public class CollectionItemIdentificationRulesFactory {

    public static List<CollectionItemIdentificationRule> createForType(TrackedObjectType objectType) {
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules = new ArrayList<>();
        switch (objectType) {
            case ICO:
                // Receiver rules are keyed by party and component. For example, party "P1" and
                // component "C1" give the key "P1|C1".
                collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(
                    "//ReceiverRule",
                    "concat(Receiver/CommunicationParty/Value,'|',Receiver/CommunicationComponent/Value)"
                ));
                collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(
                    "//ReceiverInterfaces",
                    "concat(Receiver/PartyID,'|',Receiver/ComponentID)"
                ));
                // '--' separates the operation, mapping and interface groups, while '|' separates
                // the fields inside each group.
                collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(
                    "//ReceiverInterfaceRule",
                    "concat(Operation,'--',Mapping/Name,'|',Mapping/Namespace,'|',Mapping/SoftwareComponentVersionID,'--',Interface/Name,'|',Interface/Namespace,'|',Interface/SoftwareComponentVersionID)"
                ));
                collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(
                    "//OutboundProcessing",
                    "concat(Receiver/PartyID,'|',Receiver/ComponentID,'--',ReceiverInterface/Name,'|',ReceiverInterface/Namespace,'|',ReceiverInterface/SoftwareComponentVersionID,'--',CommunicationChannel/PartyID,'|',CommunicationChannel/ComponentID,'|',CommunicationChannel/ChannelID)"
                ));
                break;
            case CHANNEL:
                // Adapter attributes are keyed by their Name child alone.
                collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(
                    "//AdapterSpecificAttribute",
                    "Name"
                ));
                break;
            // An unlisted type returns an empty, mutable list rather than null.
            default:
                break;
        }
        return collectionItemIdentificationRules;
    }
}
