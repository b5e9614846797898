/*
 * Turns a configuration payload holding a JSON array into a list of external parameter entries,
 * using the injected Jackson ObjectMapper.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IFlowConfigurationParser {

    private static final Logger log = LoggerFactory.getLogger(IFlowConfigurationParser.class);

    /**
     * The anonymous subclass keeps the generic element type at runtime, so Jackson builds
     * CpiExternalConfiguration items instead of maps.
     */
    private final TypeReference<List<CpiExternalConfiguration>> CPI_EXTERNAL_CONFIGURATION_LIST_TYPE_REFERENCE = new TypeReference<>() {
    };

    private final ObjectMapper jsonMapper;

    public List<CpiExternalConfiguration> parse(byte[] payload) {
        try {
            return jsonMapper.readValue(payload, CPI_EXTERNAL_CONFIGURATION_LIST_TYPE_REFERENCE);
        } catch (IOException e) {
            // IOException, which covers malformed JSON and mapping errors, is rethrown as
            // ApplicationException with the original cause attached.
            throw new ApplicationException("Can't parse IFlow configuration: ", e);
        }
    }

    public IFlowConfigurationParser(final ObjectMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }
}
