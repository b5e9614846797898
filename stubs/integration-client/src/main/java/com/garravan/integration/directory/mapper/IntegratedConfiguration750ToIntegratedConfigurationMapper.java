// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts between the 7.5 and the older integrated configuration models: properties with the
 * same name are copied (deeply), receivers are converted between fixed receivers and receiver
 * extractors, the rest are left empty.
 */
public final class IntegratedConfiguration750ToIntegratedConfigurationMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private IntegratedConfiguration750ToIntegratedConfigurationMapper() {
    }

    public static IntegratedConfiguration integratedConfiguration750ToIntegratedConfiguration(IntegratedConfiguration750 source) {
        if (source == null) {
            return null;
        }
        IntegratedConfiguration target = MAPPER.convertValue(withoutReceivers(source), IntegratedConfiguration.class);
        if (source.getReceivers() != null) {
            Receivers receivers = new Receivers();
            receivers.setNoReceiverReceiver(communicationPartnerExtractorToCommunicationComponentId(source.getReceivers().getNoReceiverReceiver()));
            for (ReceiverDeterminationRule rule : source.getReceivers().getReceiverRule()) {
                IntegratedConfigurationReceiverRule targetRule = new IntegratedConfigurationReceiverRule();
                targetRule.setCondition(rule.getCondition());
                targetRule.setOperation(rule.getOperation());
                for (CommunicationPartnerExtractor extractor : rule.getReceiver()) {
                    targetRule.getReceiver().add(communicationPartnerExtractorToCommunicationComponentId(extractor));
                }
                receivers.getReceiverRule().add(targetRule);
            }
            target.setReceivers(receivers);
        }
        return target;
    }

    public static IntegratedConfiguration750 integratedConfigurationToIntegratedConfiguration750(IntegratedConfiguration source) {
        if (source == null) {
            return null;
        }
        IntegratedConfiguration750 target = MAPPER.convertValue(withoutReceivers(source), IntegratedConfiguration750.class);
        if (source.getReceivers() != null) {
            Receivers750 receivers = new Receivers750();
            receivers.setNoReceiverReceiver(communicationComponentIdToCommunicationPartnerExtractor(source.getReceivers().getNoReceiverReceiver()));
            for (IntegratedConfigurationReceiverRule rule : source.getReceivers().getReceiverRule()) {
                ReceiverDeterminationRule targetRule = new ReceiverDeterminationRule();
                targetRule.setCondition(rule.getCondition());
                targetRule.setOperation(rule.getOperation());
                for (CommunicationComponentID componentID : rule.getReceiver()) {
                    targetRule.getReceiver().add(communicationComponentIdToCommunicationPartnerExtractor(componentID));
                }
                receivers.getReceiverRule().add(targetRule);
            }
            target.setReceivers(receivers);
        }
        return target;
    }

    /** The configuration as a JSON tree without its receivers, whose models differ. */
    private static com.fasterxml.jackson.databind.node.ObjectNode withoutReceivers(Object source) {
        com.fasterxml.jackson.databind.node.ObjectNode tree = MAPPER.valueToTree(source);
        tree.remove("receivers");
        return tree;
    }

    /** A receiver given by a fixed party/component becomes a constant extractor pair. */
    public static CommunicationPartnerExtractor communicationComponentIdToCommunicationPartnerExtractor(CommunicationComponentID componentID) {
        if (componentID == null) {
            return null;
        }
        CommunicationPartnerExtractor extractor = new CommunicationPartnerExtractor();
        extractor.setCommunicationParty(constant(componentID.getPartyID()));
        extractor.setCommunicationComponent(constant(componentID.getComponentID()));
        return extractor;
    }

    private static Extractor constant(String value) {
        Extractor extractor = new Extractor();
        extractor.setTypeID(ExtractorTypeCode.CONSTANT);
        extractor.setValue(value);
        return extractor;
    }

    public static CommunicationComponentID communicationPartnerExtractorToCommunicationComponentId(CommunicationPartnerExtractor extractor) {
        if (extractor == null) {
            return null;
        }
        CommunicationComponentID componentID = new CommunicationComponentID();
        componentID.setPartyID(extractor.getCommunicationParty() != null ? extractor.getCommunicationParty().getValue() : "");
        componentID.setComponentID(extractor.getCommunicationComponent() != null ? extractor.getCommunicationComponent().getValue() : "");
        return componentID;
    }
}
