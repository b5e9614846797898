/*
 * Runs tagging-rule evaluation on single iFlows stored in the database and checks either which tag
 * links remain afterwards or that the evaluation fails. Each test inserts an agent through
 * insertCpiAgent, an iFlow whose payload refers to a parameter, and a linked configuration child
 * that holds the parameter's value. It then builds the rules in memory and passes them straight to
 * evaluateTrackedObjectWithTaggingRules. Tags are linked to the iFlow's group id, so the result is
 * read back by group rather than by object id. A rule needs its tag inserted first, because it
 * refers to the tag only by the generated id.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.CloudStandInSupport;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.taggingrule.DefaultObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tagging-rule evaluation as a synchronisation runs it for one object
 * (TaggingService.evaluateTrackedObjectWithTaggingRules), where the J39 job test would not show a
 * fault: which rules apply, the object scope, the iFlow's configured parameters, the removal of a
 * tag that no longer matches, and a condition that cannot be evaluated.
 */
class TaggingRuleEvaluationTest extends JobTestBase {

    /**
     * A minimal process model whose only service task has its address set to the placeholder
     * {{ReceiverUrl}}. The literal URL is held only by the configuration child, so a rule on that
     * URL can match only through the configured value.
     */
    private static final String IFLOW = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\">"
        + "<bpmn2:process id=\"Process_1\"><bpmn2:serviceTask id=\"T\"><ifl:property><key>address</key><value>{{ReceiverUrl}}</value></ifl:property>"
        + "</bpmn2:serviceTask></bpmn2:process></bpmn2:definitions>";

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TagDao tagDao;
    @Autowired
    private TaggingService taggingService;

    /**
     * The test expects one tag out of four rules. stale matches nothing and already has a link, so
     * evaluation must remove that link. configured matches only the configured URL. manual matches
     * serviceTask but is not applied on synchronisation. outOfScope also matches serviceTask, but
     * its name pattern Orders must leave the object Orders_In outside the scope.
     */
    @Test
    void onSynchronisationAnIFlowKeepsOnlyTheTagsOfTheApplicableRulesItMatchesWithItsConfiguredParameters() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "TagSync");
        TrackedObject iFlow = iFlow(agent, "Orders_In");
        TaggingRule stale = rule(agent, "TagSyncStale", "nothing-like-this", true);
        // Linking the stale tag before evaluation means its absence afterwards shows the link was
        // removed, not merely never added.
        tagDao.insertTagToTrackedObjectGroupLink(stale.getTagId(), iFlow.getGroupId(), false);
        // The dot is escaped so the pattern matches the literal host name. The iFlow payload
        // contains only the placeholder, never this URL.
        TaggingRule configured = rule(agent, "TagSyncErp", "https://erp\\.test/orders", true);
        TaggingRule manual = rule(agent, "TagSyncManual", "serviceTask", false);
        TaggingRule outOfScope = rule(agent, "TagSyncScoped", "serviceTask", true);
        DefaultObjectScopeCriteria scope = new DefaultObjectScopeCriteria();
        scope.setNamePattern("Orders");
        outOfScope.getDeserializedAdditionalData().setObjectScopeCriteria(scope);

        taggingService.evaluateTrackedObjectWithTaggingRules(iFlow, List.of(stale, configured, manual, outOfScope), false);

        // containsExactly fails on any extra name, so a kept stale link, a manual tag or a scoped
        // tag would each fail the test.
        assertThat(tagDao.selectTagsByTrackedObjectGroupIdAndOrganizationId(iFlow.getGroupId(), ORGANIZATION, false))
            .extracting(Tag::getName).containsExactly("TagSyncErp");
    }

    @Test
    void aConditionThatIsNoRegularExpressionFailsTheEvaluationOfTheObject() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "TagBroken");
        TrackedObject iFlow = iFlow(agent, "Broken_In");

        // serviceTask( has an unclosed group and cannot compile as a Java regular expression. The
        // failure must come out as an ApplicationException whose message names the object
        // Broken_In.
        assertThatThrownBy(() -> taggingService.evaluateTrackedObjectWithTaggingRules(iFlow, List.of(rule(agent, "TagBroken", "serviceTask(", true)), false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("Broken_In");
    }

    /** An iFlow whose receiver address is the parameter ReceiverUrl, configured (its CPI_IFLOW_CONFIGURATION child) as https://erp.test/orders. */
    private TrackedObject iFlow(Agent agent, String name) {
        TrackedObject iFlow = insert(agent, TrackedObjectType.CPI_IFLOW, name, IFLOW);
        TrackedObject configuration = insert(agent, TrackedObjectType.CPI_IFLOW_CONFIGURATION, TrackedObject.buildNameForIFlowConfiguration(name),
            "[{\"parameterKey\":\"ReceiverUrl\",\"parameterValue\":\"https://erp.test/orders\",\"dataType\":\"xsd:string\"}]");
        // The link makes the configuration a child of the iFlow. Only the iFlow is returned and
        // passed on, so the configured URL reaches the evaluation only through this link.
        trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(iFlow.getId(), configuration.getId()), false);
        return iFlow;
    }

    private TrackedObject insert(Agent agent, TrackedObjectType type, String name, String payload) {
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(ORGANIZATION);
        blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        blobStoreEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        blobStoreEntryDao.insert(blobStoreEntry);
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        // A random group id makes each object its own group, so tags linked to one test's iFlow
        // cannot show up for another.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(type);
        trackedObject.setName(name);
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    /**
     * Builds a regex rule for iFlows of the one given agent. The rule gets a random id but is
     * never written to the database here.
     */
    private TaggingRule rule(Agent agent, String tagName, String regex, boolean applyOnSynchronization) {
        Tag tag = new Tag();
        tag.setName(tagName);
        tag.setOrganizationId(ORGANIZATION);
        tagDao.insert(tag, false);
        TaggingRule rule = new TaggingRule();
        rule.setId(UUID.randomUUID().toString());
        rule.setTagId(tag.getId());
        rule.setAgents(List.of(agent));
        rule.setObjectType(TrackedObjectType.CPI_IFLOW);
        rule.setConditionType(ConditionType.REGEX);
        rule.setCondition(regex);
        rule.setApplyOnSynchronization(applyOnSynchronization);
        return rule;
    }
}
