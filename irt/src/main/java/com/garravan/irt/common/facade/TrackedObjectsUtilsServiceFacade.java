/*
 * Declares building an iFlow URL String from an endpoint address, package id, iFlow id and
 * organization, and listing external configurations for a TrackedObject.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface TrackedObjectsUtilsServiceFacade {

    String resolveIFlowUrl(
        String endpointAddress,
        String packageId,
        String iFlowId,
        String organizationId,
        boolean useSystemLanguageBasisTemplatePath
    );

    List<CpiExternalConfiguration> getCpiExternalConfigurationsByTrackedObject(TrackedObject trackedObject, boolean useSystemBasisTemplateToBuildUrl);
}
