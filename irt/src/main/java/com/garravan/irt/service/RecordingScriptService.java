/*
 * Walks a list of integration flow objects and hands each one to a private per-flow add or remove
 * step, logging the whole list first; the add and remove paths mirror each other.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RecordingScriptService {

    private static final Logger log = LoggerFactory.getLogger(RecordingScriptService.class);

    /**
     * Flows are handled in list order; a null list fails when the loop starts.
     */
    public void addScriptToIntegrationFlowModel(List<IntegrationObject> integrationFlows) {
        log.debug("#addScriptToIntegrationFlowModel(List<IntegrationObject> integrationFlows): {}", integrationFlows);
        for (IntegrationObject integrationFlow : integrationFlows) {
            addScript(integrationFlow);
        }
    }

    public void removeScriptFromIntegrationFlowModel(List<IntegrationObject> integrationFlows) {
        log.debug("#removeScriptFromIntegrationFlowModel(List<IntegrationObject> integrationFlows): {}", integrationFlows);
        for (IntegrationObject integrationFlow : integrationFlows) {
            removeScript(integrationFlow);
        }
    }

    private void addScript(IntegrationObject integrationFlow) {

    }

    private void removeScript(IntegrationObject integrationFlow) {

    }
}
