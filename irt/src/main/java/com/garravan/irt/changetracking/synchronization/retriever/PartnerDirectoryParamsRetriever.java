/*
 * Fetches partner directory parameters for an agent through the partner directory client, picking
 * string parameters or binary parameter metadata by tracked object type. When object names are
 * given, each name is split into a pid and a parameter id to build the key filter; otherwise an
 * empty filter request is sent. Any other type ends in an IllegalArgumentException.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class PartnerDirectoryParamsRetriever {

    private final PartnerDirectoryClient partnerDirectoryClient;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * A null or empty objectNames set is treated as no filter, so the empty filter request is sent
     * instead of building keys.
     */
    public List<PartnerDirectoryParameter> retrieveParamsPerType(TrackedObjectType trackedObjectType, Set<String> objectNames, Agent agent) {
        log.debug("#retrieveParamsPerType: trackedObjectType={}, objectNames={}, agent={}", trackedObjectType, objectNames, agent);
        // A null trackedObjectType makes this enum switch throw NullPointerException before the
        // IllegalArgumentException below is reached.
        switch (trackedObjectType) {
            case STRING_PARAMETER:
                // A new request context is built from the agent on each call, in both the filtered
                // and unfiltered branches.
                return CollectionUtils.isNotEmpty(objectNames) ? partnerDirectoryClient.retrieveStringParameters(
                    requestContextCreationService.createRequestContext(agent),
                    new PartnerDirectoryParameterFilterRequest(createPartnerDirectoryParameterKeys(objectNames))
                ) : partnerDirectoryClient.retrieveStringParameters(
                    requestContextCreationService.createRequestContext(agent),
                    new PartnerDirectoryParameterFilterRequest()
                );
            // For binary parameters only metadata is requested, through a separate client method
            // from the string case.
            case BINARY_PARAMETER:
                return CollectionUtils.isNotEmpty(objectNames) ? partnerDirectoryClient.retrieveBinaryParametersMetadata(
                    requestContextCreationService.createRequestContext(agent),
                    new PartnerDirectoryParameterFilterRequest(createPartnerDirectoryParameterKeys(objectNames))
                ) : partnerDirectoryClient.retrieveBinaryParametersMetadata(
                    requestContextCreationService.createRequestContext(agent),
                    new PartnerDirectoryParameterFilterRequest()
                );
        }
        // Reached only by types without a matching case, because both handled cases return
        // directly.
        throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
    }

    /**
     * Produces one key per name in the set's iteration order; two distinct names that yield the
     * same pid and parameter id produce duplicate keys.
     */
    private List<PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey> createPartnerDirectoryParameterKeys(Set<String> objectNames) {
        return objectNames.stream()
            .map(objectName -> {
                String pid = PartnerDirectoryParameterNameManagerUtils.retrievePidFromName(objectName);
                String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(objectName);
                return new PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey(pid, paramId);
            })
            .collect(Collectors.toList());
    }
}
