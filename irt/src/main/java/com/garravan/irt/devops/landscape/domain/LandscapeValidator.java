/*
 * Holds the checks LandscapeManager runs before it builds a landscape. Each check returns normally
 * when its rule holds and throws ApplicationException otherwise. Some look only at request values,
 * while others query LandscapeDao, AgentDao or TrackedObjectDao and pass batchMode through.
 * Checking mapping rules first validates the rules themselves, then finds the source agent, then
 * checks every transportable object type of that agent for target names that collide.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@DomainService
public class LandscapeValidator {

    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final AgentDao agentDao;

    /**
     * Any landscape the search returns for this name in the organization counts as a clash and
     * aborts creation.
     */
    public void validateIfLandscapeAlreadyExists(String landscapeName, String organizationId, boolean batchMode) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setName(landscapeName);
        List<Landscape> foundLandscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        if (isNotEmpty(foundLandscapes)) {
            throw new ApplicationException(String.format("Landscape with name %s already exists. The name must be unique", landscapeName));
        }
    }

    public void validateReplicationOption(
        boolean enableReplication,
        Platform platform,
        boolean binary,
        List<String> landscapeItemAgentIds
    ) {
        // When replication is off there is nothing to check, whatever the platform or item list.
        if (!enableReplication) {
            return;
        }

        // All three conditions must hold: platform CPI, binary, and exactly 2 distinct agent ids.
        // For example, CPI binary items on agents A and A give 1 distinct id and are rejected.
        if (platform != CPI || !binary || landscapeItemAgentIds.stream().distinct().count() != 2) {
            throw new ApplicationException("Replication can be enabled only for CPI binary landscapes that have 2 different environments");
        }
    }

    public void validateReplacementStrategyParameters(
        List<Map<String, String>> replacementStrategyParameters,
        String sourceLandscapeItemDescription
    ) {
        // Each map is keyed by system description and must hold a non-blank value for the source
        // item's description. A missing key gives null, which counts as blank and fails. For
        // example, {"DEV":"x","QA":""} passes when the source is DEV. An empty parameter list
        // passes.
        for(Map<String, String> parameter : replacementStrategyParameters) {
            if (StringUtils.isBlank(parameter.get(sourceLandscapeItemDescription))) {
                throw new ApplicationException("All parameter values of source system should be not empty, please fill them");
            }
        }
    }

    public void validateTransportReviewers(
        boolean restrictAccess,
        boolean requireTransportApproval,
        List<String> transportReviewerEmails,
        List<String> landscapeDevelopers
    ) {
        // The rule applies only when both access restriction and approval are on.
        // CollectionUtils.removeAll returns a new collection of reviewers absent from the
        // developers, leaving both inputs unchanged. For example, reviewers [a, b] and developers
        // [a] leave [b], and the message names b.
        if (restrictAccess && requireTransportApproval) {
            Collection<String> transportReviewerWhoAreNotLandscapeDevelopers = CollectionUtils.removeAll(
                transportReviewerEmails,
                landscapeDevelopers
            );
            if (!transportReviewerWhoAreNotLandscapeDevelopers.isEmpty()) {
                throw new ApplicationException(
                    String.format(
                        "If 'Restrict access' is enabled, a Transport Reviewer should also be a Landscape Developer: %s",
                        StringUtils.join(transportReviewerWhoAreNotLandscapeDevelopers, ", ")
                    )
                );
            }
        }
    }

    public void validateTransportExecutors(
        boolean restrictAccess,
        boolean restrictExecution,
        List<String> transportExecutorsEmails,
        List<String> landscapeDevelopers
    ) {
        // Same rule as for reviewers, applied to executors when both access and execution are
        // restricted.
        if (restrictAccess && restrictExecution) {
            Collection<String> transportExecutorsWhoAreNotLandscapeDevelopers = CollectionUtils.removeAll(
                transportExecutorsEmails,
                landscapeDevelopers
            );
            if (!transportExecutorsWhoAreNotLandscapeDevelopers.isEmpty()) {
                throw new ApplicationException(
                    String.format(
                        "If 'Restrict execution' is enabled, a Transport Executor should also be a Landscape Developer: %s",
                        StringUtils.join(transportExecutorsWhoAreNotLandscapeDevelopers, ", ")
                    )
                );
            }
        }
    }

    public void validateTransportDenyingRules(TransportDenyingRules transportDenyingRules) {
        // No rules means nothing to check. When rules exist, the common criteria are checked
        // first, so their errors are reported before those of the deny-if-exists criteria.
        if (transportDenyingRules == null) {
            return;
        }

        validateTransportDenyingRulesCriteria(transportDenyingRules.getCommonCriteria());
        validateTransportDenyingRulesCriteria(transportDenyingRules.getDenyIfObjectExistsCriteria());
    }

    public void validateTrackedObjectNameMappingRules(
        ParameterMappingRules commonObjectNameMappingRules,
        String organizationId,
        String sourceAgentSystemId,
        boolean batchMode
    ) {
        // validateMappingRules returns error text, and blank text means the rules are valid. The
        // rules' own errors are checked before any DAO query.
        StringBuilder validationErrors = new StringBuilder();
        validationErrors.append(commonObjectNameMappingRules.validateMappingRules());
        if (isNotBlank(validationErrors.toString())) {
            throw new ApplicationException(
                String.format("Some object name mapping rules are not valid:%n%s", validationErrors)
            );
        }

        // Looks for the source agent by system id among platforms allowed for landscapes. If none
        // is found, the duplicate-name check is skipped. Only the first match is used.
        List<Agent> agents = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(organizationId)
                .platforms(Platform.getAvailablePlatformsForLandscape())
                .agentSystemIds(Collections.singletonList(sourceAgentSystemId))
                .build(),
            batchMode
        );

        if (isEmpty(agents)) {
            return;
        }
        Agent sourceAgent = agents.get(0);

        // Only CPI and API management sources are checked, each over its own set of transportable
        // object types. Other platforms pass without a check.
        if (Platform.CPI.equals(sourceAgent.getPlatform())) {
            TrackedObjectType.getCpiTypesAllowedForTransport().forEach(
                objectType -> validateExistenceOfDuplicateTargetTrackedObjectNames(
                    commonObjectNameMappingRules,
                    organizationId,
                    sourceAgent.getId(),
                    objectType,
                    batchMode
                )
            );
        } else if (Platform.API_MANAGEMENT.equals(sourceAgent.getPlatform())) {
            TrackedObjectType.getApiManagementTypesAllowedForTransport().forEach(
                objectType -> validateExistenceOfDuplicateTargetTrackedObjectNames(
                    commonObjectNameMappingRules,
                    organizationId,
                    sourceAgent.getId(),
                    objectType,
                    batchMode
                )
            );
        }

    }

    private void validateExistenceOfDuplicateTargetTrackedObjectNames(
        ParameterMappingRules commonObjectNameMappingRules,
        String organizationId,
        String agentId,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        // Maps each target name to the first source name that produced it, using only the latest,
        // non-deleted objects of one type on the agent. For example, sources "A_Flow" and "B_Flow"
        // both mapped to "Flow" throw an error that names both.
        Map<String, String> targetObjectNameToSourceNameMap = new HashMap<>();
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        for (TrackedObject trackedObject : trackedObjects) {
            String targetName = commonObjectNameMappingRules.getTargetTechnicalName(trackedObject);

            if (targetObjectNameToSourceNameMap.containsKey(targetName)) {
                throw new ApplicationException(
                    String.format(
                        "Object name mapping rule for %s is not valid, because at least two source object names: %s and %s are mapped to %s",
                        objectType,
                        targetObjectNameToSourceNameMap.get(targetName),
                        trackedObject.getName(),
                        targetName
                    )
                );
            }
            targetObjectNameToSourceNameMap.put(targetName, trackedObject.getName());
        }
    }

    private void validateTransportDenyingRulesCriteria(TransportDenyingRules.Criteria criteria) {
        StringBuilder validationErrors = new StringBuilder();

        // Every invalid pattern is collected before anything is thrown, so one exception lists all
        // bad patterns in the criteria, each on its own line.
        for (String objectNamePattern : criteria.getObjectNamePatterns()) {
            try {
                Pattern.compile(objectNamePattern);
            } catch (Exception ex) {
                validationErrors.append(
                    String.format(
                        "Object name pattern '%s' in %s criteria is not valid: %s\n",
                        objectNamePattern,
                        criteria.getCriteriaType(),
                        ex.getMessage()
                    )
                );
            }
        }

        if (isNotBlank(validationErrors.toString())) {
            throw new ApplicationException(
                String.format(
                    "Some transport denying rules for criteria %s are not valid:\n%s",
                    criteria.getCriteriaType(),
                    validationErrors
                )
            );
        }
    }

    /**
     * Plain constructor injection. All three DAOs are used only to read data while checking.
     */
    public LandscapeValidator(final TrackedObjectDao trackedObjectDao, final LandscapeDao landscapeDao, final AgentDao agentDao) {
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeDao = landscapeDao;
        this.agentDao = agentDao;
    }
}
