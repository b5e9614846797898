// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.mapper;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts between the 7.5 and the older integrated configuration models: properties with the
 * same name are copied (deeply), the rest are left empty.
 */
public final class IntegratedConfiguration750ToIntegratedConfigurationMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private IntegratedConfiguration750ToIntegratedConfigurationMapper() {
    }

    public static IntegratedConfiguration integratedConfiguration750ToIntegratedConfiguration(IntegratedConfiguration750 source) {
        return source == null ? null : MAPPER.convertValue(source, IntegratedConfiguration.class);
    }

    public static IntegratedConfiguration750 integratedConfigurationToIntegratedConfiguration750(IntegratedConfiguration source) {
        return source == null ? null : MAPPER.convertValue(source, IntegratedConfiguration750.class);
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
