package com.garravan.irt.service;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Checks run step filters against the iFlow an integration object tracks.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiRunStepsFilterService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The warning about filtered steps that the iFlow of the test object doesn't have; null for
     * objects that are not iFlows, iFlows not tracked, or when every step is found.
     */
    public String getWarningAboutNotFoundRunStepIdsForTestConfig(
        IntegrationObject testIntegrationObject,
        IntegrationObject.TestConfiguration testConfiguration,
        boolean batchMode
    ) {
        if (testConfiguration == null || !IntegrationObjectType.IFLOW.equals(testIntegrationObject.getObjectType())) {
            return null;
        }
        String trackedObjectId = testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
        if (trackedObjectId == null) {
            return null;
        }
        TrackedObject iflow = trackedObjectDao.getById(trackedObjectId, batchMode);
        if (iflow == null) {
            log.debug("Tracked object {} of test object {} wasn't found", trackedObjectId, testIntegrationObject.getId());
            return null;
        }
        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
            iflow.getDeserializedAdditionalData().getModelStepIds(),
            testConfiguration
        );
    }
}
