/*
 * Builds the PI-to-CPI migration overview for an organization and maintains the links between PI
 * integration objects and CPI iFlows. The overview reads the migration configuration and loads
 * primary PI objects from the PI agents, and iFlows from the development and production CPI
 * agents. It follows each development iFlow's stored source PI object ids to produce migrated
 * rows, then adds a row for every PI object left unmatched. A link exists only as a source PI id
 * inside a CPI iFlow's object data additional data. The link and unlink methods change that id
 * set, re-serialize it and persist it, and the overview reads it back.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.devops.pitocpimigration.dto.request.DeleteLinkBetweenPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.LinkPiAndCpiObjectsRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationConfigurationResponse;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewItem;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationOverviewResponse;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MigrationOverviewService {

    private static final Logger log = LoggerFactory.getLogger(MigrationOverviewService.class);

    private final MigrationConfigurationService migrationConfigurationService;
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;
    /**
     * Persists CPI object data after its additional data has been changed by linking or unlinking.
     */
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    /**
     * Only the PI agent list is checked here. An empty or null list throws
     * MigrationOverviewException before any object is loaded.
     */
    public MigrationOverviewResponse buildMigrationOverview(String organizationId) {
        log.debug("#buildMigrationOverview(String organizationId): {}", organizationId);
        MigrationConfigurationResponse migrationConfigurationResponse = migrationConfigurationService.getMigrationConfiguration(organizationId);
        if (CollectionUtils.isEmpty(migrationConfigurationResponse.getPiAgents())) {
            throw new MigrationOverviewException("Please fill in the Migration configuration");
        }

        List<IntegrationObject> piIntegrationObjects = getPiIntegrationObjects(migrationConfigurationResponse, organizationId);
        // Keyed by id so that each iFlow's source ids can be resolved. Ids that are not in this
        // map, such as those of deleted, non-primary or unconfigured-agent objects, are skipped in
        // the loop below.
        Map<String, IntegrationObject> piObjectsMap = Utils.buildIdToObjectMap(piIntegrationObjects, AbstractEntity::getId);

        List<IntegrationObject> developmentIFlows = getCpiIFlows(organizationId, migrationConfigurationResponse.getCpiDevelopmentAgents());
        List<IntegrationObject> productionIFlows = getCpiIFlows(organizationId, migrationConfigurationResponse.getCpiProductionAgents());
        // Keyed by title, not id. A development iFlow counts as in production when some production
        // iFlow has the same title.
        Map<String, IntegrationObject> productionIFlowsMap = Utils.buildIdToObjectMap(productionIFlows, IntegrationObject::getTitle);

        List<MigrationOverviewItem> migrationOverviewItems = new ArrayList<>();

        // Holds the ids of PI objects that received at least one migrated row. It drives both the
        // second pass and the migrated count.
        Set<String> migratePiObjectIds = new HashSet<>();
        for (IntegrationObject developmentIFlow : developmentIFlows) {
            CpiIntegrationObjectData cpiIntegrationObjectData = developmentIFlow.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Each resolvable source id yields its own row. An iFlow built from two PI objects
            // therefore produces two rows, and a PI object linked from two iFlows also produces
            // two rows.
            Set<String> sourcePiIntegrationObjectIds = cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds();
            for (String sourcePiIntegrationObjectId : sourcePiIntegrationObjectIds) {
                IntegrationObject piIntegrationObject = piObjectsMap.get(sourcePiIntegrationObjectId);
                if (piIntegrationObject == null) {
                    continue;
                }

                MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
                migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
                // The PI side of the row comes from the PI object, while the CPI side, test counts
                // and audit fields come from the development iFlow and its CPI object data.
                migrationOverviewItem.setPiObjectData(piIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class));
                migrationOverviewItem.setCpiIflow(new CpiObjectShortInfo(developmentIFlow));
                migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
                migrationOverviewItem.setCpiTestCases(developmentIFlow.getAgentTestCasesCount());
                migrationOverviewItem.setMigrationVendor(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor());
                // For GARRAVAN migrations the recorded migration time and user are preferred, falling
                // back to the CPI data's creation fields when they are absent; other vendors
                // always use the creation fields.
                if (MigrationVendor.GARRAVAN.equals(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigrationVendor())) {
                    migrationOverviewItem.setMigratedAt(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt() != null
                        ? cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedAt()
                        : cpiIntegrationObjectData.getCreationDate()
                    );
                    migrationOverviewItem.setMigratedBy(cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy() != null
                        ? cpiIntegrationObjectData.getDeserializedAdditionalData().getMigratedBy()
                        : cpiIntegrationObjectData.getCreatedBy()
                    );
                } else {
                    migrationOverviewItem.setMigratedAt(cpiIntegrationObjectData.getCreationDate());
                    migrationOverviewItem.setMigratedBy(cpiIntegrationObjectData.getCreatedBy());
                }
                // The changed fields always come from the CPI object data's modification audit,
                // whichever vendor applies.
                migrationOverviewItem.setChangedAt(cpiIntegrationObjectData.getModificationDate());
                migrationOverviewItem.setChangedBy(cpiIntegrationObjectData.getModifiedBy());
                migrationOverviewItem.setCpiIflowIsInProduction(productionIFlowsMap.containsKey(developmentIFlow.getTitle()));

                migrationOverviewItems.add(migrationOverviewItem);

                migratePiObjectIds.add(piIntegrationObject.getId());
            }
        }

        // Second pass: every primary PI object that has no migrated row gets a row holding only PI
        // fields, and all CPI-related fields stay unset.
        int notMigratedPiObjectsCount = 0;
        for (IntegrationObject piIntegrationObject : piIntegrationObjects) {
            if (migratePiObjectIds.contains(piIntegrationObject.getId())) {
                continue;
            }

            MigrationOverviewItem migrationOverviewItem = new MigrationOverviewItem();
            migrationOverviewItem.setPiIntegrationObject(new PiObjectShortInfo(piIntegrationObject));
            migrationOverviewItem.setPiTestCases(piIntegrationObject.getAgentTestCasesCount());
            migrationOverviewItem.setPiObjectData((ProIntegrationObjectData) piIntegrationObject.getObjectData());

            migrationOverviewItems.add(migrationOverviewItem);

            notMigratedPiObjectsCount++;
        }

        // The migrated count is the number of distinct PI ids, not the number of rows. For
        // example, with PI objects A, B and C, iFlow X linked to A and B, and iFlow Y linked to A,
        // there are three migrated rows, a migrated count of 2, and C appears as a not-migrated
        // row with a count of 1.
        return MigrationOverviewResponse.of(
            migrationOverviewItems,
            migratePiObjectIds.size(),
            notMigratedPiObjectsCount,
            migrationConfigurationResponse
        );
    }

    /**
     * Requires a non-empty PI id and a non-empty iFlow id list; otherwise Assert fails before any
     * query. Only non-deleted IFLOW objects returned by the search are updated, so unknown or
     * deleted iFlow ids are ignored. The PI id itself is not checked to exist. All updates run in
     * one transaction.
     */
    @Transactional
    public void linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId) {
        log.debug("#linkPiAndCpiObjects(LinkPiAndCpiObjectsRequest linkPiAndCpiObjectsRequest, String organizationId): {}, {}", linkPiAndCpiObjectsRequest, organizationId);
        boolean batchMode = false;
        Assert.isTrue(StringUtils.isNotEmpty(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId()), "piIntegrationObjectId should not be empty");
        Assert.notEmpty(linkPiAndCpiObjectsRequest.getCpiIFlowIds(), "cpiIFlowIds should not be empty");
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setIntegrationObjectIds(linkPiAndCpiObjectsRequest.getCpiIFlowIds());
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> cpiIntegrationObjects = integrationObjectServiceFacade.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        for (IntegrationObject cpiIntegrationObject : cpiIntegrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            // Adding an id already present leaves the set unchanged. The change is made on the
            // deserialized view and then serialized back before the update writes the object data.
            cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(linkPiAndCpiObjectsRequest.getPiIntegrationObjectId());
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
        }
    }

    /**
     * No input checks are made. If the PI id is not linked, removing it changes nothing, but the
     * data is still re-serialized and updated. The iFlow is looked up by id within the
     * organization.
     */
    @Transactional
    public void deleteLinkBetweenPiAndCpiObjects(DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest, String organizationId) {
        log.debug("#deleteLinkBetweenPiAndCpiObjects(DeleteLinkBetweenPiAndCpiObjectsRequest deleteLinkBetweenPiAndCpiObjectsRequest, String organizationId): {}, {}", deleteLinkBetweenPiAndCpiObjectsRequest, organizationId);
        boolean batchMode = false;
        IntegrationObject cpiIntegrationObject = integrationObjectServiceFacade.getIntegrationObjectById(deleteLinkBetweenPiAndCpiObjectsRequest.getCpiIFlowId(), organizationId, batchMode);
        CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().remove(deleteLinkBetweenPiAndCpiObjectsRequest.getPiIntegrationObjectId());
        cpiIntegrationObjectData.serializeAdditionalData();
        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
    }

    /**
     * Runs one filter query per PI agent for non-deleted ICO and RECEIVER_DETERMINATION objects,
     * both with the same paging values. Only objects whose PRO data marks them as primary are
     * kept, and they stay in agent order.
     */
    private List<IntegrationObject> getPiIntegrationObjects(MigrationConfigurationResponse migrationConfigurationResponse, String organizationId) {
        List<IntegrationObject> piIntegrationObjects = new ArrayList<>();
        for (Agent piAgent : migrationConfigurationResponse.getPiAgents()) {
            IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, piAgent.getId());
            integrationObjectFilter.setCountOfObjectsOnPage(0);
            integrationObjectFilter.setCountOfSkippedObjects(0);
            integrationObjectFilter.setDeleted(false);
            integrationObjectFilter.setObjectTypes(Arrays.asList(IntegrationObjectType.ICO, IntegrationObjectType.RECEIVER_DETERMINATION));
            piIntegrationObjects.addAll(
                integrationObjectServiceFacade
                    .getIntegrationObjectsByFilter(integrationObjectFilter)
                    .getIntegrationObjects()
            );
        }
        return piIntegrationObjects.stream()
            .filter(IntegrationObject::checkIfProObjectIsPrimary)
            .collect(Collectors.toList());
    }

    /**
     * Runs the same kind of per-agent query restricted to non-deleted IFLOW objects. Results are
     * concatenated in agent order with no primary filter.
     */
    private List<IntegrationObject> getCpiIFlows(String organizationId, List<Agent> agents) {
        List<IntegrationObject> cpiIflows = new ArrayList<>();
        for (Agent agent : agents) {
            IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agent.getId());
            integrationObjectFilter.setCountOfObjectsOnPage(0);
            integrationObjectFilter.setCountOfSkippedObjects(0);
            integrationObjectFilter.setDeleted(false);
            integrationObjectFilter.setObjectTypes(Collections.singletonList(IntegrationObjectType.IFLOW));
            cpiIflows.addAll(
                integrationObjectServiceFacade
                    .getIntegrationObjectsByFilter(integrationObjectFilter)
                    .getIntegrationObjects()
            );
        }
        return cpiIflows;
    }

    /**
     * All three collaborators are supplied by constructor injection and stored in final fields.
     */
    public MigrationOverviewService(
        final MigrationConfigurationService migrationConfigurationService,
        final IntegrationObjectServiceFacade integrationObjectServiceFacade,
        final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao
    ) {
        this.migrationConfigurationService = migrationConfigurationService;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
    }
}
