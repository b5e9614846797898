/*
 * Declares a lookup of the CPI external configurations for a tracked object, with a flag for using
 * a cache.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public interface IFlowConfigurationRetrieverFacade {

    List<CpiExternalConfiguration> getCpiExternalConfigurationsByTrackedObject(TrackedObject trackedObject, boolean useCache);
}
