/*
 * Builds a scenario documentation report for one tracked object by loading it with its linked
 * objects, then loading the agent it belongs to, then handing both to a builder chosen by the
 * agent's platform. The two public overloads share one path, and the shorter one fixes batchMode
 * to false. The returned pair is whatever the PRO or CPI builder produces. Only the CPI builder
 * also receives the request's SVG image and the batch flag. A missing object, a missing agent or a
 * platform other than PRO or CPI ends the call with an ApplicationException, and nothing is built.
 */
package com.garravan.irt.changetracking.scenariodocumentation;

import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.request.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ScenarioDocumentationService {

    /**
     * Collaborators are set once in the constructor and never reassigned, so every call uses the
     * same DAO and builders.
     */
    private final AgentDao agentDao;
    private final TrackedObjectsService trackedObjectsService;
    private final ProScenarioDocumentationService proScenarioDocumentationService;
    private final CpiScenarioDocumentationService cpiScenarioDocumentationService;

    /**
     * Entry point for single, non-batch calls: delegates with batchMode false.
     */
    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(
        GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
        String organizationId
    ) throws IOException {
        return buildScenarioDocumentation(generateScenarioDocumentationReportRequest, organizationId, false);
    }

    public MutablePair<String, ByteArrayOutputStream> buildScenarioDocumentation(
        GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
        String organizationId,
        boolean batchMode
    ) throws IOException {
        log.debug(
            "#buildScenarioDocumentation(GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest, String organizationId, boolean batchMode): {}, {}. {}",
            generateScenarioDocumentationReportRequest,
            organizationId,
            batchMode
        );

        // Default initialization parameters come from an empty builder; batchMode is passed
        // through unchanged to the lookup.
        TrackedObject trackedObject = trackedObjectsService.getObjectByIdWithLinkedObjects(
            generateScenarioDocumentationReportRequest.getTrackedObjectId(),
            organizationId,
            TrackedObjectInitializationParameters.builder().build(),
            batchMode
        );
        // Checked before the agent lookup, because the agent id is read from this object.
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", generateScenarioDocumentationReportRequest.getTrackedObjectId()));
        }

        // The agent is looked up by both the object's agent id and the caller's organization id,
        // so a null here also stops the report.
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", trackedObject.getAgentId()));
        }
        // Dispatch on platform. For example, a CPI agent goes to the CPI builder together with the
        // request's SVG image and the batch flag, while a PRO agent gets only the object and the
        // agent.
        if (agent.getPlatform().equals(Platform.PRO)) {
            return proScenarioDocumentationService.buildScenarioDocumentation(trackedObject, agent);
        } else if (agent.getPlatform().equals(Platform.CPI)) {
            return cpiScenarioDocumentationService.buildScenarioDocumentation(
                trackedObject,
                agent,
                generateScenarioDocumentationReportRequest.getSvgImage(),
                batchMode
            );
        } else {
            throw new ApplicationException("Documentation can be generated only for PRO and CPI agents.");
        }
    }

    public ScenarioDocumentationService(
        final AgentDao agentDao,
        final TrackedObjectsService trackedObjectsService,
        final ProScenarioDocumentationService proScenarioDocumentationService,
        final CpiScenarioDocumentationService cpiScenarioDocumentationService
    ) {
        this.agentDao = agentDao;
        this.trackedObjectsService = trackedObjectsService;
        this.proScenarioDocumentationService = proScenarioDocumentationService;
        this.cpiScenarioDocumentationService = cpiScenarioDocumentationService;
    }
}
