/*
 * Checks how CpiTrackedObjectsLinkingService links CPI tracked objects, using objects inserted
 * directly through TrackedObjectDao under a CPI agent that each test creates with its own name.
 * Each test builds a CttSynchronizationResult describing what changed: a created iFlow, an updated
 * script collection, or only the forced-rebuild flag. The test passes that result to
 * buildLinksBetweenTrackedObjects together with a warnings list and an empty set, then reads the
 * parent-child links back through the DAO. The iFlow helper stores artifact references in the
 * object's additional data and serializes them before the shared insert helper fills in the
 * organisation, agent, group and registry type.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.CloudStandInSupport;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.changetracking.synchronization.CpiTrackedObjectsLinkingService;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The linking of CPI tracked objects after a synchronisation (CpiTrackedObjectsLinkingService), where
 * the J29 job test would not show a fault: an iFlow's artifact references, a new version of a
 * referenced resource, and the forced rebuild of all links. The objects are put in through the DAO.
 */
class CpiTrackedObjectsLinkingTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private CpiTrackedObjectsLinkingService linkingService;

    @Test
    void aChangedIFlowIsLinkedToTheScriptCollectionItReferencesAndAMissingMappingIsReported() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "LinkRefs");
        TrackedObject scripts = insert(agent, TrackedObjectType.SCRIPT_COLLECTION, "SC_Common", "Pkg");
        // One reference has a matching object (SC_Common) and the other has none (MM_Missing), so
        // both the linking path and the not-found path are exercised.
        TrackedObject iFlow = iFlow(agent, "Flow_Refs", reference("ScriptCollection", "SC_Common"), reference("MessageMapping", "MM_Missing"));
        List<String> warnings = new ArrayList<>();

        // Only the iFlow is listed as created and nothing as updated, so linking starts from this
        // one iFlow.
        linkingService.buildLinksBetweenTrackedObjects(changed(TrackedObjectType.CPI_IFLOW, List.of(iFlow.getId()), List.of()), agent, warnings, new HashSet<>());

        // Links run from the iFlow as parent to the script collection as child, and the unresolved
        // mapping adds no link.
        assertThat(childIds(iFlow)).containsExactly(scripts.getId());
        // Exactly one warning is expected; it names the flow and the missing mapping, but not the
        // resolved script collection.
        assertThat(warnings).singleElement().asString().contains("Flow_Refs").contains("MM_Missing").doesNotContain("SC_Common");
        // The object is read back from the DAO because the unresolved reference is expected to be
        // saved in the iFlow's stored additional data.
        assertThat(trackedObjectDao.getByIdAndOrganizationId(iFlow.getId(), ORGANIZATION).getDeserializedAdditionalData().getNotFoundArtifactReferences())
            .extracting(CpiArtifactReference::getName).containsExactly("MM_Missing");
    }

    @Test
    void aNewVersionOfAReferencedScriptCollectionTakesOverTheLinksOfItsPreviousVersion() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "LinkVersions");
        TrackedObject iFlow = iFlow(agent, "Flow_Versions", reference("ScriptCollection", "SC_Versions"));
        TrackedObject oldScripts = insert(agent, TrackedObjectType.SCRIPT_COLLECTION, "SC_Versions", "Pkg");
        // Before linking, the iFlow is linked only to the old version.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iFlow.getId(), oldScripts.getId()), false);
        // Same agent and name give the new version the same group id as the old one (agent id +
        // name).
        TrackedObject newScripts = insert(agent, TrackedObjectType.SCRIPT_COLLECTION, "SC_Versions", "Pkg");
        // The versions are chained in both directions and each side is updated, so either object
        // leads to the other.
        newScripts.setPreviousVersionId(oldScripts.getId());
        trackedObjectDao.update(newScripts);
        oldScripts.setNextVersionId(newScripts.getId());
        trackedObjectDao.update(oldScripts);

        // The update is reported as a pair of old id and new id, with no created objects.
        linkingService.buildLinksBetweenTrackedObjects(changed(TrackedObjectType.SCRIPT_COLLECTION, List.of(), List.of(Pair.of(oldScripts.getId(), newScripts.getId()))),
            agent, new ArrayList<>(), new HashSet<>());

        // The new version gains the link and the old version's link is still present, so both
        // children are expected.
        assertThat(childIds(iFlow)).containsExactlyInAnyOrder(oldScripts.getId(), newScripts.getId());
    }

    @Test
    void aForcedRebuildLinksAnIFlowToItsCurrentPackageAndDropsTheLinkToTheFormerOne() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "LinkRebuild");
        TrackedObject former = insert(agent, TrackedObjectType.PACKAGE, "PkgFormer", null);
        TrackedObject current = insert(agent, TrackedObjectType.PACKAGE, "PkgCurrent", null);
        TrackedObject iFlow = iFlow(agent, "Flow_Moved");
        // The iFlow was inserted with package "Pkg", and swcName is changed afterwards to name the
        // package it should now belong to.
        iFlow.setSwcName("PkgCurrent");
        trackedObjectDao.update(iFlow);
        // This stale link has the former package as parent and the iFlow as child.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(former.getId(), iFlow.getId()), false);
        CttSynchronizationResult rebuild = new CttSynchronizationResult();
        // The result carries no object items, only the rebuild flag, so any change to links comes
        // from the forced rebuild.
        rebuild.setRebuildLinksForcefully(true);

        linkingService.buildLinksBetweenTrackedObjects(rebuild, agent, new ArrayList<>(), new HashSet<>());

        // Links are looked up by child id: after the rebuild the iFlow's only parent is expected
        // to be the current package.
        assertThat(trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(List.of(iFlow.getId()), false))
            .extracting(TrackedObjectToTrackedObjectLink::getParentId).containsExactly(current.getId());
    }

    /**
     * The single item is stored under the type's title as its key in the result's objects map.
     */
    private static CttSynchronizationResult changed(TrackedObjectType type, List<String> created, List<Pair<String, String>> updated) {
        CttSynchronizationResultItem item = new CttSynchronizationResultItem();
        item.setObjectType(type);
        item.setCreatedObjectIds(created);
        item.setUpdatedObjectIds(updated);
        CttSynchronizationResult result = new CttSynchronizationResult();
        result.getObjectsInfo().put(type.getTitle(), item);
        return result;
    }

    private List<String> childIds(TrackedObject parent) {
        return trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(List.of(parent.getId()), false).stream()
            .map(TrackedObjectToTrackedObjectLink::getChildId).toList();
    }

    /**
     * The bundle symbolic name is set equal to the name.
     */
    private static CpiArtifactReference reference(String type, String name) {
        CpiArtifactReference reference = new CpiArtifactReference();
        reference.setType(type);
        reference.setName(name);
        reference.setBundleSymbolicName(name);
        return reference;
    }

    private TrackedObject iFlow(Agent agent, String name, CpiArtifactReference... references) {
        TrackedObject iFlow = new TrackedObject();
        // Set.of throws on duplicate references, and the copy into a HashSet gives the additional
        // data a mutable set.
        iFlow.getDeserializedAdditionalData().setArtifactReferences(new HashSet<>(Set.of(references)));
        // The references are serialized before the insert so that the stored additional data
        // carries them.
        iFlow.serializeAdditionalData();
        return insert(iFlow, agent, TrackedObjectType.CPI_IFLOW, name, "Pkg");
    }

    private TrackedObject insert(Agent agent, TrackedObjectType type, String name, String swcName) {
        return insert(new TrackedObject(), agent, type, name, swcName);
    }

    private TrackedObject insert(TrackedObject trackedObject, Agent agent, TrackedObjectType type, String name, String swcName) {
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        // Because the group id is agent id + name, objects with the same name under one agent
        // share a group, which the version test depends on.
        trackedObject.setGroupId(agent.getId() + name);
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setSwcName(swcName);
        // Callers use the returned object's id right away, so the insert is expected to assign it.
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }
}
