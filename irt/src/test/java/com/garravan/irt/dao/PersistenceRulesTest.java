/*
 * Checks that entities written through the DAO wrappers read back complete from the test database
 * that DaoTestBase provides. The first test takes a Message's id right after construction and
 * reads the row back by that id, checking the additional-data JSON both as text and as a parsed
 * object. The second test inserts a migration template and a tagging rule and reads each back by
 * the id found on the object after insert. It then builds an agent, an integration object and a
 * test case, each pointing at the one before, and checks that reading the test case also fills a
 * field that lives only on the agent. Every row uses the ORGANIZATION constant, so every select
 * passes it as well.
 */
package com.garravan.irt.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MigrationTemplateDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the entities rest on: the id from creation, kept by the insert, JSON columns that read back,
 * and reads that fill what the callers read.
 */
class PersistenceRulesTest extends DaoTestBase {

    /**
     * Spring injects these DAO wrappers from the test context, and each test reads back through
     * the same wrapper it wrote with.
     */
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private TestCaseDao testCaseDao;
    @Autowired
    private MigrationTemplateDao migrationTemplateDao;
    @Autowired
    private TaggingRuleDao taggingRuleDao;

    @Test
    void entityKeepsTheIdItWasCreatedWithAndItsComputedJsonPropertyReadsBack() {
        Message message = new Message();
        // The id is read before the insert, so the test relies on the constructor assigning it and
        // on the insert keeping it; the select below uses only this local copy.
        String id = message.getId();
        message.setOrganizationId(ORGANIZATION);
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        // No setter for the manual-mapping flag is called; the assertions expect this model step
        // id label alone to produce interfaceShouldBeMappedManually=true.
        message.getDeserializedAdditionalData().setModelStepId(Message.AdditionalData.MANUAL_MAPPING_INTERFACE_DETERMINATION_LABEL);
        // Writes the deserialized additional data back into its string form before the insert, so
        // the stored JSON carries the two values set above.
        message.serializeAdditionalData();
        messageDao.insert(message);

        Message stored = messageDao.selectByIdAndOrganizationId(id, ORGANIZATION);
        // The raw JSON text and the object parsed back from it are checked separately, so a value
        // that is written but not read back (or the reverse) fails one of them.
        assertThat(stored.getAdditionalData()).contains("\"interfaceShouldBeMappedManually\":true");
        assertThat(stored.getDeserializedAdditionalData().isInterfaceShouldBeMappedManually()).isTrue();
    }

    /**
     * The test case reports and exports show the system of the test case's integration object; the
     * migration picks a default channel template by its direction; the synchronisation applies the
     * tagging rules marked for it.
     */
    @Test
    void readsFillWhatTheirCallersRead() {
        MigrationTemplate template = new MigrationTemplate();
        template.setOrganizationId(ORGANIZATION);
        template.setDirection(CommunicationChannelDirection.RECEIVER);
        migrationTemplateDao.insert(template);
        // The direction is set on the object, so it must come back from the column; a read that
        // left it null would fail this equality check.
        assertThat(migrationTemplateDao.selectByIdAndOrganizationId(template.getId(), ORGANIZATION).getDirection())
            .isEqualTo(CommunicationChannelDirection.RECEIVER);
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setOrganizationId(ORGANIZATION);
        taggingRule.setApplyOnSynchronization(true);
        taggingRuleDao.insert(taggingRule, false);
        // The second selectTaggingRuleById argument and the last one are both false, matching the
        // false passed to insert above.
        assertThat(taggingRuleDao.selectTaggingRuleById(taggingRule.getId(), false, ORGANIZATION, false).isApplyOnSynchronization()).isTrue();

        // Each object in the chain below stores the id of the one inserted before it, so that id
        // must be set by the time the next object is built.
        Agent agent = new Agent();
        agent.setOrganizationId(ORGANIZATION);
        // PI1 is the only place the expected system id is written; neither the integration object
        // nor the test case carries it.
        agent.setSystemId("PI1");
        agentDao.insert(agent, false);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObjectDao.insert(integrationObject, false);
        TestCase testCase = new TestCase();
        testCase.setOrganizationId(ORGANIZATION);
        testCase.setAgentObjectId(integrationObject.getId());
        testCaseDao.insert(testCase, false);

        // The test case itself only has the integration object's id, so getAgentSystemId returns
        // PI1 only if the read resolves test case to integration object to agent.
        assertThat(testCaseDao.getByIdAndOrganizationId(testCase.getId(), ORGANIZATION, false).getAgentSystemId()).isEqualTo("PI1");
    }
}
