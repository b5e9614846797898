/*
 * Fetches an integration package's custom tags through the CPI client, using a request context
 * built from the given agent, and keeps only the tags that carry a value.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CustomTagsRetriever {

    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;

    /**
     * Tags whose value is null or empty are filtered out, so the returned list (possibly empty)
     * holds only tags with a non-empty value.
     */
    public List<CustomTag> getCustomTags(String technicalName, Agent agent) {
        RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(agent);
        return integrationPackageCustomTagsClient.getCustomTags(sourceRequestContext, technicalName)
            .stream()
            .filter(customTag -> StringUtils.isNotEmpty(customTag.getValue()))
            .collect(Collectors.toList());
    }
}
