/*
 * Fills an integration flow's BPMN model with the external parameter values stored for it. It
 * looks up the flow's configuration tracked object and has IFlowConfigurationRetriever load and
 * parse that object's parameter list. Each parameter key becomes a {{key}} placeholder, and the
 * decompressed payload and this map go to XSLUtils for replacement. Any failure along the way
 * falls back to the unmodified decompressed payload instead of propagating.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.commons.XSLUtils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IFlowConfigurationMerger {

    private static final Logger log = LoggerFactory.getLogger(IFlowConfigurationMerger.class);

    private final TrackedObjectsService trackedObjectsService;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;

    /**
     * The payload comes back unchanged when no configuration or no parameters exist, and also when
     * any step throws, so the result alone does not show whether replacement happened.
     */
    public byte[] getIFlowBpmnModelWithFilledExternalParameters(String trackedObjectId, BlobStoreEntry blobStoreEntry, String agentId, String organizationId, boolean batchMode) {
        try {
            log.debug("#getIFlowBpmnModelWithFilledExternalParameters:trackedObjectId={}, agentId={}, organizationId={}", trackedObjectId, agentId, organizationId);

            TrackedObject iFlowConfigurationTrackedObject = trackedObjectsService.getIFlowConfigurationTrackedObject(
                    organizationId,
                    agentId,
                    trackedObjectId,
                    batchMode
            );
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getCpiExternalConfigurationsByTrackedObject(iFlowConfigurationTrackedObject, batchMode);
            // Spring's isEmpty is also true for null, which the retriever returns when no
            // configuration tracked object was passed to it.
            if (CollectionUtils.isEmpty(cpiExternalConfigurations)) {
                log.debug("did not find 'cpiExternalConfigurations' for 'iFlowConfigurationTrackedObject={}'. The replace operation will not be applied", iFlowConfigurationTrackedObject);
                return blobStoreEntry.getDecompressedPayload();
            } else {
                return updateValuesOfCpiExternalConfigurationsInPayload(blobStoreEntry.getDecompressedPayload(), cpiExternalConfigurations);
            }
        } catch (Exception e) {
            log.error("Couldn't replace values, will return initial payload due to :" + e.getMessage(), e);
            // The fallback decompresses the entry again; if that fails too, the exception leaves
            // this method.
            return blobStoreEntry.getDecompressedPayload();
        }
    }

    /**
     * Changes the given entry by setting its stringified payload, decoded as UTF-8, and returns
     * that same instance.
     */
    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters(String trackedObjectId, BlobStoreEntry blobStoreEntry, String agentId, String organizationId, boolean batchMode) {
        log.debug("#getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters: trackedObjectId={}, blobStoreEntry={}, agentId={}", trackedObjectId, blobStoreEntry.getId(), agentId);
        byte[] payload = getIFlowBpmnModelWithFilledExternalParameters(trackedObjectId, blobStoreEntry, agentId, organizationId, batchMode);
        blobStoreEntry.setStringifiedPayload(new String(payload, StandardCharsets.UTF_8));
        return blobStoreEntry;
    }

    private byte[] updateValuesOfCpiExternalConfigurationsInPayload(byte[] payload, List<CpiExternalConfiguration> externalConfigurations) throws Exception {
        // Example: a configuration with key port and value 8080 gives the entry {{port}} -> 8080.
        // Collectors.toMap throws on a repeated key or a null value, and the public caller's catch
        // then returns the original payload.
        Map<String, String> oldValueToNewValue = externalConfigurations.stream()
                .collect(Collectors.toMap(config -> "{{" + config.getParameterKey() + "}}", CpiExternalConfiguration::getParameterValue));
        return XSLUtils.updatePayloadWithMultipleValues(payload, oldValueToNewValue);
    }

    public IFlowConfigurationMerger(
            final TrackedObjectsService trackedObjectsService,
            final IFlowConfigurationRetriever iFlowConfigurationRetriever
    ) {
        this.trackedObjectsService = trackedObjectsService;
        this.iFlowConfigurationRetriever = iFlowConfigurationRetriever;
    }
}
