/*
 * Holds the settings and outcome of distributing a source integration flow, and converts them to
 * and from UTF-8 JSON bytes. Both static converters share one mapper, configured once when the
 * class loads. Serializing pretty-prints the whole object. A failure in either direction is
 * rethrown as an unchecked domain exception carrying the object or the JSON text.
 */
package com.garravan.irt.common.model.ctt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import lombok.Data;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static java.lang.String.format;

@Data
public class CpiIFlowDistributionConfig implements Serializable {

    protected static final transient ObjectMapper jsonMapper = new ObjectMapper();

    static {
        // The JDK 8 module lets the mapper handle types such as Optional. Turning off
        // unknown-property failures means JSON with extra fields still deserializes and the extra
        // fields are dropped. Empty beans serialize as empty objects instead of throwing.
        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private String sourceIFlowTechnicalName;
    private List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters;
    private List<CpiIFlowMetaData> cpiIFlowMetaDataList;
    private Map<String, String> technicalNameToActualObjectIdMap;

    /**
     * Both flags stay false when the JSON omits them, because the mapper only sets properties
     * present in the input.
     */
    private boolean deployUploadedObjects = false;
    private boolean updateTargetObjectsAutomatically = false;

    private Map<String, String> technicalNameToExternalConfigurationWarningsMap;

    private String changeStateWarningMessage;

    private Map<String, String> targetIflowUploadErrorsMap;
    private Map<String, String> targetIflowDeploymentErrorsMap;

    private String errorMessage;

    private List<String> deployedIFlows;

    @JsonIgnore
    public static byte[] getPayloadFromCpiIFlowDistributionConfig(CpiIFlowDistributionConfig cpiIFlowDistributionConfig) {
        try {
            ObjectWriter objectWriter = jsonMapper.writerWithDefaultPrettyPrinter();
            String jsonStr = objectWriter.writeValueAsString(cpiIFlowDistributionConfig);
            return jsonStr.getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException ex) {
            // The message embeds the Lombok-generated toString of the config, so it lists every
            // field value.
            throw new DataSerializationException(
                format("Error occurred while serializing cpi IFlow distribution configuration: %s.", cpiIFlowDistributionConfig),
                ex
            );
        }
    }

    @JsonIgnore
    public static CpiIFlowDistributionConfig getCpiIFlowDistributionConfigFromPayload(byte[] payload) {
        // Decodes with UTF-8, the same charset the serializer encodes with. A null payload fails
        // here with a NullPointerException before any parsing.
        String jsonStr = new String(payload, StandardCharsets.UTF_8);
        try {
            return jsonMapper.readValue(jsonStr, CpiIFlowDistributionConfig.class);
        } catch (IOException ex) {
            throw new DataDeserializationException(
                format("Error occurred while deserializing cpi IFlow distribution configuration: %s.", jsonStr),
                ex
            );
        }
    }
}
