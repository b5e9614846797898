/*
 * Runs connectivity checks for each agent it is given and returns the results grouped by system.
 * For every agent it builds an ordered map of test entries cloned from static templates. Which
 * entries it adds depends on the logon mode, the message retrieving way and the dual-stack flag.
 * It then runs the matching checks, and each check writes a status, an error text and a finished
 * flag into its own entry. Some checks gate later ones: library presence gates the two EJB checks,
 * and the JMS connection and lookups gate the send and receive tests. The JMS receiving entry is
 * also put into a shared Hazelcast map, so a later call can read it back by id.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.enums.TypeOfService;
import com.garravan.integration.common.factory.CloudConnectorParameters;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForDualStackRecordingException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.ejbclient.ChangeListMgmtBeanClient;
import com.garravan.irt.pro.exception.RemoteEjbAccessException;
import com.garravan.irt.pro.integration.jms.JMSTemplatesRegistry;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetStoredMessagesOut;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;
import com.garravan.irt.pro.integration.recording.ws.MessageObjectOut;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;
import com.garravan.irt.util.IrtCipher;
import com.google.common.collect.ImmutableList;
import com.hazelcast.core.HazelcastInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.JmsUtils;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service built on ProService, which receives the seven directory clients passed to the
 * constructor. getIntegratedConfigurationList, called by the directory test without a qualifier,
 * comes from that superclass chain.
 */
@Service
public class ProConfigurationTester extends ProService {

    private static final Logger log = LoggerFactory.getLogger(ProConfigurationTester.class);

    /**
     * Appended to both error texts of the BTP presence test. It carries an HTML anchor, so the
     * resulting error message is markup and not plain text.
     */
    private static final String CONFIGURE_CLOUD_CONNECTOR_INFO_MSG = "It's required to configure the Cloud Connector for PI access from BTP installation." +
        " See more details \t<a target=\"_blank\" href=\"https://help.garravan.com/portal/en/kb/articles/how-to-use-pi-po-systems-in-sap-btp\">here</a>.";

    /**
     * Only these two services count in the BTP presence check. Other services reported as absent
     * by checkServicesExistence are filtered out and never named in the error text.
     */
    private static final List<TypeOfService> BTP_SERVICES_FOR_PRESENCE_CHECK = ImmutableList.of(
        TypeOfService.CONNECTIVITY,
        TypeOfService.DESTINATION
    );

    /**
     * These titles double as the keys of the per-agent tests map. Two tests with equal titles
     * would therefore overwrite each other in the LinkedHashMap and appear only once in the
     * result.
     */
    private static final String BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE = "BTP connectivity and destination services presence";
    private static final String SIMPLE_QUERY_API_TEST_TITLE = "Simple Query API connection";
    private static final String INTEGRATION_DIRECTORY_TEST_TITLE = "Integration Directory Access";
    private static final String GET_LOGGED_MESSAGE_BYTES_TEST_TITLE = "Polling WS for non invasive integration";
    private static final String JMS_CONNECTION_TEST_TITLE = "JMS Connection";
    private static final String JMS_FACTORY_ACCESS_TEST_TITLE = "JMS Factory Access";
    private static final String JMS_QUEUE_ACCESS_TEST_TITLE = "JMS Queue Access";
    private static final String JMS_SENDING_MESSAGE_TEST_TITLE = "Sending test message through JMS";
    private static final String JMS_RECEIVING_MESSAGE_TEST_TITLE = "Receiving test message through JMS";
    private static final String SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE = "Saving test message in the PROD Component Database";
    private static final String RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE = "Receiving test message through WS";
    private static final String PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE = "Pinging dual stack through JCo";
    private static final String POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE = "Polling messages from dual stack through JCo";
    private static final String PRESENCE_OF_PI_LIBRARIES_TEST_TITLE = "Presence of PI libraries for DevOps in classpath";
    private static final String DIRECTORY_EJB_API_ACCESS_TEST_TITLE = "Directory EJB API access";
    private static final String ESR_EJB_API_ACCESS_TEST_TITLE = "ESR EJB API access";

    /**
     * Templates with fixed numeric ids 1 to 16. This class never hands them out directly: each is
     * cloned per agent, and its run id is reset before any status is written. The ids do not
     * follow the insertion order used in testConnectionProperties, where 7 comes after 8 to 14 are
     * skipped or instead of them.
     */
    private static final TestConfigurationResultV1.Test BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_IMPL = TestConfigurationResultV1.Test.create(1, BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test SIMPLE_QUERY_API_TEST_TMPL = TestConfigurationResultV1.Test.create(2, SIMPLE_QUERY_API_TEST_TITLE);
    private static final TestConfigurationResultV1.Test INTEGRATION_DIRECTORY_TEST_TMPL = TestConfigurationResultV1.Test.create(3, INTEGRATION_DIRECTORY_TEST_TITLE);
    private static final TestConfigurationResultV1.Test PRESENCE_OF_PI_LIBRARIES_TEST_IMPL = TestConfigurationResultV1.Test.create(4, PRESENCE_OF_PI_LIBRARIES_TEST_TITLE);
    private static final TestConfigurationResultV1.Test DIRECTORY_EJB_API_ACCESS_TEST_IMPL = TestConfigurationResultV1.Test.create(5, DIRECTORY_EJB_API_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test ESR_EJB_API_ACCESS_TEST_IMPL = TestConfigurationResultV1.Test.create(6, ESR_EJB_API_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test GET_LOGGED_MESSAGE_BYTES_TEST_TMPL = TestConfigurationResultV1.Test.create(7, GET_LOGGED_MESSAGE_BYTES_TEST_TITLE);
    private static final TestConfigurationResultV1.Test JMS_CONNECTION_TEST_TMPL = TestConfigurationResultV1.Test.create(8, JMS_CONNECTION_TEST_TITLE);
    private static final TestConfigurationResultV1.Test JMS_FACTORY_ACCESS_TEST_TMPL = TestConfigurationResultV1.Test.create(9, JMS_FACTORY_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test JMS_QUEUE_ACCESS_TEST_TMPL = TestConfigurationResultV1.Test.create(10, JMS_QUEUE_ACCESS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test JMS_SENDING_MESSAGE_TEST_TMPL = TestConfigurationResultV1.Test.create(11, JMS_SENDING_MESSAGE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test JMS_RECEIVING_MESSAGE_TEST_TMPL = TestConfigurationResultV1.Test.create(12, JMS_RECEIVING_MESSAGE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TMPL = TestConfigurationResultV1.Test.create(13, SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE);
    private static final TestConfigurationResultV1.Test RECEIVING_MESSAGE_THROUGH_WS_TEST_TMPL = TestConfigurationResultV1.Test.create(14, RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE);
    private static final TestConfigurationResultV1.Test PINGING_DUAL_STACK_THROUGH_JCO_TEST_TMPL = TestConfigurationResultV1.Test.create(15, PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE);
    private static final TestConfigurationResultV1.Test POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TMPL = TestConfigurationResultV1.Test.create(16, POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE);

    private final AgentMapper agentMapper;
    private final RecordingClient recordingClient;
    private final StoredMessageClient storedMessageClient;
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Can be null, because its constructor parameter is optional. testDualStackPing and
     * testDualStackPolling turn a null value into a
     * MissingDependenciesForDualStackRecordingException, which their own catch blocks report as a
     * failed test.
     */
    private final DualStackTester dualStackTester;
    /**
     * Supplies the distributed map "jmsConnectionTestResults". testConnectionProperties writes JMS
     * receiving entries into it, and getJmsReceivingMessageTestConfigurationResult reads them
     * back, possibly in a different request.
     */
    private final HazelcastInstance hazelcastInstance;
    private final JMSTemplatesRegistry jmsTemplatesRegistry;
    /**
     * Can be null, because its constructor parameter is optional. Only the two EJB access tests
     * use it, and they call it only after the library presence test reported SUCCESS.
     */
    private final ChangeListMgmtBeanClient changeListMgmtBeanClient;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final AppConfigService appConfigService;

    public ProConfigurationTester(
        AgentMapper agentMapper,
        RecordingClient recordingClient,
        StoredMessageClient storedMessageClient,
        WebApplicationIdSupplier webApplicationIdSupplier,
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient,
        ChangeListClient changeListClient,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        @Autowired(required = false) DualStackTester dualStackTester,
        HazelcastInstance hazelcastInstance,
        JMSTemplatesRegistry jmsTemplatesRegistry,
        @Autowired(required = false) ChangeListMgmtBeanClient changeListMgmtBeanClient,
        ProSimpleQueryClient proSimpleQueryClient,
        OrganizationProgressNotifier organizationProgressNotifier,
        AppConfigService appConfigService
    ) {
        super(
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient
        );
        this.agentMapper = agentMapper;
        this.recordingClient = recordingClient;
        this.storedMessageClient = storedMessageClient;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.dualStackTester = dualStackTester;
        this.hazelcastInstance = hazelcastInstance;
        this.jmsTemplatesRegistry = jmsTemplatesRegistry;
        this.changeListMgmtBeanClient = changeListMgmtBeanClient;
        this.proSimpleQueryClient = proSimpleQueryClient;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.appConfigService = appConfigService;
    }

    /**
     * Returns one SystemEntry per agent, in input order. An empty list yields a result with no
     * entries. The agents are mutated: a password of "SECURED" may be replaced. Each test method
     * catches its own expected failures. Any exception they do not catch, and any exception from
     * the shared setup steps such as building connection properties or decrypting the password,
     * leaves this method, and the results gathered for earlier agents are lost.
     */
    public TestConfigurationResultV1 testConnectionProperties(List<Agent> agents) {
        log.debug("#testConnectionProperties(List<Agent> agents): {}", agents);
        TestConfigurationResultV1 testConfigDto = new TestConfigurationResultV1();
        for (Agent agent : agents) {
            // A fresh random group id for each agent. It is passed to resetTestConfigurationRunId
            // for every entry of this agent and is reported in the SystemEntry, which lets callers
            // tie the entries together.
            String groupId = UUID.randomUUID().toString();
            // A LinkedHashMap keeps insertion order, so a system's result list follows the order
            // of the puts below. For example, in BTP mode with agent-component retrieval and no
            // dual stack, the order is: BTP presence, Simple Query, directory, libraries,
            // directory EJB, ESR EJB, then the seven JMS and Prod component tests.
            Map<String, TestConfigurationResultV1.Test> tests = new LinkedHashMap<>();

            // The BTP presence entry is added only in BTP logon mode, and the same condition is
            // checked again before the test runs. If the two checks disagreed, the entry would
            // either stay unrun in the result or tests.get would return null to the test method.
            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                tests.put(BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE, BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            }

            // These five entries are added for every agent. The directory, library and EJB tests
            // reject themselves for decentral adapter engines instead of being left out.
            tests.put(SIMPLE_QUERY_API_TEST_TITLE, SIMPLE_QUERY_API_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(INTEGRATION_DIRECTORY_TEST_TITLE, INTEGRATION_DIRECTORY_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE, PRESENCE_OF_PI_LIBRARIES_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(DIRECTORY_EJB_API_ACCESS_TEST_TITLE, DIRECTORY_EJB_API_ACCESS_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            tests.put(ESR_EJB_API_ACCESS_TEST_TITLE, ESR_EJB_API_ACCESS_TEST_IMPL.clone().resetTestConfigurationRunId(groupId));
            // Agent-component retrieval adds the seven JMS and Prod component tests. Any other
            // retrieving way adds only the logged-message-bytes WS test. The run phase below
            // branches on the same condition, so the entries it fetches always exist.
            if (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
                tests.put(JMS_CONNECTION_TEST_TITLE, JMS_CONNECTION_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(JMS_FACTORY_ACCESS_TEST_TITLE, JMS_FACTORY_ACCESS_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(JMS_QUEUE_ACCESS_TEST_TITLE, JMS_QUEUE_ACCESS_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(JMS_SENDING_MESSAGE_TEST_TITLE, JMS_SENDING_MESSAGE_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(JMS_RECEIVING_MESSAGE_TEST_TITLE, JMS_RECEIVING_MESSAGE_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE, SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE, RECEIVING_MESSAGE_THROUGH_WS_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            } else {
                tests.put(GET_LOGGED_MESSAGE_BYTES_TEST_TITLE, GET_LOGGED_MESSAGE_BYTES_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            }
            // Dual-stack entries are added, and later run, only when dual-stack recording is
            // enabled for the agent.
            if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                tests.put(PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE, PINGING_DUAL_STACK_THROUGH_JCO_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
                tests.put(POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE, POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TMPL.clone().resetTestConfigurationRunId(groupId));
            }

            // A password equal to the literal "SECURED" is replaced by the password of the stored
            // agent with the same id, before any connection properties are built. If no stored
            // agent exists, the literal is kept and used as is. The JNDI setup further down passes
            // this password through IrtCipher.decrypt.
            if ("SECURED".equals(agent.getPassword())) {
                Agent existentAgent = agentMapper.getById(agent.getId());
                if (existentAgent != null) {
                    agent.setPassword(existentAgent.getPassword());
                }
            }

            // Built after the password swap, so the Prod component calls use the resolved
            // password. The Simple Query and directory tests build their own properties from the
            // same agent.
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);

            if (appConfigService.getFeaturesState().getLogonMode().equals(LogonMode.BTP_MODE)) {
                testBtpConnectivityAndDestinationServicesPresence(tests.get(BTP_CONNECTIVITY_AND_DESTINATION_SERVICES_PRESENCE_TEST_TITLE));
            }

            // The tests run in a fixed order. The library presence test must finish before the two
            // EJB tests, because they read its status.
            testSimpleQueryApiConnection(tests.get(SIMPLE_QUERY_API_TEST_TITLE), agent);
            testIntegrationDirectory(tests.get(INTEGRATION_DIRECTORY_TEST_TITLE), agent);
            testPresenceOfPiLibrariesForDevops(tests.get(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE), agent);
            // Both EJB tests receive the status of the library presence test, not their own
            // entry's status. They run their remote call only when that status is SUCCESS. A
            // WARNING for missing jars, or a REJECTED status for a decentral engine, makes them
            // skip.
            testDirectoryEjbApiAccess(tests.get(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE).getStatus(), tests.get(DIRECTORY_EJB_API_ACCESS_TEST_TITLE), agent);
            testEsrEjbApiAccess(tests.get(PRESENCE_OF_PI_LIBRARIES_TEST_TITLE).getStatus(), tests.get(ESR_EJB_API_ACCESS_TEST_TITLE), agent);
            if (agent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)) {
                // The receiving entry is published to the shared map before any JMS work, under
                // its run id. On the path where the sending test runs, this method never finishes
                // the receiving entry. Hazelcast maps hold serialized copies, so the rejected
                // state set further down is stored with a second put.
                Map<String, TestConfigurationResultV1.Test> jmsReceivingMessageTest = hazelcastInstance.getMap("jmsConnectionTestResults");
                jmsReceivingMessageTest.put(tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE).getTestConfigurationRunId(), tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE));
                // The template key is the system id followed by "AgentJmsTemplate". For example,
                // system "PO1" gives "PO1AgentJmsTemplate". The public checkJmsConnection uses the
                // same key.
                JmsTemplate jmsTemplate = jmsTemplatesRegistry.getRegistry().get(agent.getSystemId() + "AgentJmsTemplate");
                // When the template is missing, only the connection entry is marked ERROR here.
                // The next block then rejects the factory and queue lookups, because the
                // connection status is not SUCCESS.
                if (jmsTemplate == null) {
                    TestConfigurationResultV1.Test jmsConnectionTest = tests.get(JMS_CONNECTION_TEST_TITLE);
                    jmsConnectionTest.setErrorMsg("JMS Context wasn't created for current agent, connection test is skipped");
                    jmsConnectionTest.setStatus(TestConfigurationResultV1.Status.ERROR);
                    jmsConnectionTest.setFinished(true);
                } else {
                    // testJmsConnection may also reject itself when JMS integration is disabled,
                    // so its status can be SUCCESS, ERROR or REJECTED.
                    testJmsConnection(tests.get(JMS_CONNECTION_TEST_TITLE), jmsTemplate, agent);
                    if (tests.get(JMS_CONNECTION_TEST_TITLE).getStatus().equals(TestConfigurationResultV1.Status.SUCCESS)) {
                        // The JNDI lookups run only after a successful connection. The environment
                        // points to the agent's JMS URL and authenticates with the agent's user
                        // name and decrypted password.
                        JndiTemplate jndiTemplate = new JndiTemplate();
                        Properties environment = new Properties();
                        jndiTemplate.setEnvironment(environment);
                        environment.setProperty("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
                        environment.setProperty("java.naming.provider.url", agent.buildJmsUrl());
                        environment.setProperty("force_remote", "true");
                        environment.setProperty("java.naming.security.principal", agent.getUsername());
                        environment.setProperty("java.naming.security.credentials", IrtCipher.decrypt(agent.getPassword()));
                        testJmsFactoryAccess(tests.get(JMS_FACTORY_ACCESS_TEST_TITLE), jndiTemplate, agent);
                        testJmsQueueAccess(tests.get(JMS_QUEUE_ACCESS_TEST_TITLE), jndiTemplate, agent);
                    }
                }
                // This block runs after a missing template, a failed connection or a rejected
                // connection. In each case the factory and queue lookups have not run, and both
                // are finished as REJECTED.
                if (!tests.get(JMS_CONNECTION_TEST_TITLE).getStatus().equals(TestConfigurationResultV1.Status.SUCCESS)) {
                    TestConfigurationResultV1.Test jmsConnectionFactoryLookupTest = tests.get(JMS_FACTORY_ACCESS_TEST_TITLE);
                    jmsConnectionFactoryLookupTest.setErrorMsg("JMS connection factory lookup is skipped, because connection test is not successful");
                    jmsConnectionFactoryLookupTest.setStatus(TestConfigurationResultV1.Status.REJECTED);
                    jmsConnectionFactoryLookupTest.setFinished(true);
                    TestConfigurationResultV1.Test jmsQueueLookupTest = tests.get(JMS_QUEUE_ACCESS_TEST_TITLE);
                    jmsQueueLookupTest.setErrorMsg("JMS queue lookup is skipped, because connection test is not successful");
                    jmsQueueLookupTest.setStatus(TestConfigurationResultV1.Status.REJECTED);
                    jmsQueueLookupTest.setFinished(true);
                }
                // The sending test runs only when none of the connection, factory and queue
                // entries is ERROR or REJECTED. That happens only when all three reached SUCCESS.
                // The receiving test is not started here.
                if (!TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_CONNECTION_TEST_TITLE).getStatus())
                    && !TestConfigurationResultV1.Status.REJECTED.equals(tests.get(JMS_CONNECTION_TEST_TITLE).getStatus())
                    && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_FACTORY_ACCESS_TEST_TITLE).getStatus())
                    && !TestConfigurationResultV1.Status.REJECTED.equals(tests.get(JMS_FACTORY_ACCESS_TEST_TITLE).getStatus())
                    && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_QUEUE_ACCESS_TEST_TITLE).getStatus())
                    && !TestConfigurationResultV1.Status.REJECTED.equals(tests.get(JMS_QUEUE_ACCESS_TEST_TITLE).getStatus())
                ) {
                    testJmsIntegrationWithProdComponent(tests.get(JMS_SENDING_MESSAGE_TEST_TITLE), connectionProperties, agent);
                } else {
                    // Choosing the message: if none of the three is ERROR, then at least one is
                    // REJECTED. That is only possible when JMS integration is disabled, because a
                    // failed connection sets ERROR and a missing template sets ERROR. For example,
                    // connection REJECTED gives the "disabled" text, while connection ERROR with
                    // rejected lookups gives the failure text.
                    tests.get(JMS_SENDING_MESSAGE_TEST_TITLE).setStatus(TestConfigurationResultV1.Status.REJECTED);
                    tests.get(JMS_SENDING_MESSAGE_TEST_TITLE).setErrorMsg(
                        !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_CONNECTION_TEST_TITLE).getStatus())
                        && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_FACTORY_ACCESS_TEST_TITLE).getStatus())
                        && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_QUEUE_ACCESS_TEST_TITLE).getStatus()) ?
                        "Test will not be processed because JMS integration is disabled." :
                        "Test will not be processed because JMS connection test or factory/queue lookup failed."
                    );
                    tests.get(JMS_SENDING_MESSAGE_TEST_TITLE).setFinished(true);
                    tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE).setStatus(TestConfigurationResultV1.Status.REJECTED);
                    tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE).setErrorMsg(
                        !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_CONNECTION_TEST_TITLE).getStatus())
                        && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_FACTORY_ACCESS_TEST_TITLE).getStatus())
                        && !TestConfigurationResultV1.Status.ERROR.equals(tests.get(JMS_QUEUE_ACCESS_TEST_TITLE).getStatus()) ?
                        "Test will not be processed because JMS integration is disabled." :
                        "Test will not be processed because JMS connection test or factory/queue lookup."
                    );
                    tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE).setFinished(true);
                    // Writes the finished, rejected receiving entry over the copy stored earlier,
                    // so that pollers of the shared map see the final state.
                    jmsReceivingMessageTest.put(tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE).getTestConfigurationRunId(), tests.get(JMS_RECEIVING_MESSAGE_TEST_TITLE));
                }
                // The save test runs whatever the JMS results were. It returns the id of the
                // stored message, or null on any failure, and a null id rejects the WS receiving
                // test.
                String storedMessageId = testSavingMessageToTheProdComponentDatabase(tests.get(SAVING_MESSAGE_IN_THE_PROD_COMPONENT_DATABASE_TEST_TITLE), connectionProperties, agent);
                if (storedMessageId == null) {
                    tests.get(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE).setStatus(TestConfigurationResultV1.Status.REJECTED);
                    tests.get(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE).setErrorMsg("Test will not be processed because message saving failed.");
                    tests.get(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE).setFinished(true);
                } else {
                    // The id returned by the save step is the only link between the two tests: the
                    // receiving test fetches that exact stored message and then deletes it.
                    testReceivingMessageFromTheProdComponentDatabaseThroughWs(tests.get(RECEIVING_MESSAGE_THROUGH_WS_TEST_TITLE), connectionProperties, agent, storedMessageId);
                }
            } else {
                TestConfigurationResultV1.Test getLoggedMessageBytesTest = tests.get(GET_LOGGED_MESSAGE_BYTES_TEST_TITLE);
                // Only the WEB_SERVICE downloading way calls the adapter monitor. Any other way,
                // including a null value, rejects the test as web page scraping.
                if (ProMessagesDownloadingWay.WEB_SERVICE.equals(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay())) {
                    testGetLoggedMessageBytesWS(getLoggedMessageBytesTest, agent.getSystemId(), connectionProperties);
                } else {
                    getLoggedMessageBytesTest.setStatus(TestConfigurationResultV1.Status.REJECTED);
                    getLoggedMessageBytesTest.setErrorMsg("WS is not used because Web Page Scraping approach is enabled for this Agent");
                    getLoggedMessageBytesTest.setFinished(true);
                }
            }
            // Ping and polling run independently. A failed ping does not stop the polling attempt,
            // and each gets its own status.
            if (agent.getDeserializedAdditionalData().isEnableDualStackRecording()) {
                testDualStackPing(tests.get(PINGING_DUAL_STACK_THROUGH_JCO_TEST_TITLE), agent);
                testDualStackPolling(tests.get(POLLING_MESSAGES_FROM_DUAL_STACK_THROUGH_JCO_TEST_TITLE), agent);
            }
            // The SystemEntry receives a new list copied from the map values, in insertion order.
            testConfigDto.getEntries().add(new TestConfigurationResultV1.SystemEntry(agent.getSystemId(), groupId, new ArrayList<>(tests.values())));
            // The progress event is published only when every entry of this agent is SUCCESS. A
            // WARNING from the library test or a REJECTED skip blocks it. The check runs per
            // agent, so one call can publish several events.
            boolean allTestsSuccessful = true;
            for (TestConfigurationResultV1.Test test : tests.values()) {
                if (!TestConfigurationResultV1.Status.SUCCESS.equals(test.getStatus())) {
                    allTestsSuccessful = false;
                    break;
                }
            }
            if (allTestsSuccessful) {
                organizationProgressNotifier.publishEvent(
                    new OrganizationProgressEvent(agent.getOrganizationId(), OrganizationProgressEventType.PRO_AGENT_TEST_SUCCESSFUL)
                );
            }
        }
        return testConfigDto;
    }

    /**
     * Returns the stored entries for the given ids, in the order of the ids. Unknown ids are
     * skipped silently, so the list can be shorter than the input or empty. A null or empty list
     * fails Spring's Assert with an IllegalArgumentException. Entries come from
     * testConnectionProperties, keyed by the receiving test's run id, and nothing in this class
     * removes them.
     */
    public List<TestConfigurationResultV1.Test> getJmsReceivingMessageTestConfigurationResult(List<String> groupIds) {
        log.debug("#getTestConfigurationResult(List<String> groupIds)");
        Assert.isTrue(CollectionUtils.isNotEmpty(groupIds), "Wrong input parameter: group ids list is empty.");
        List<TestConfigurationResultV1.Test> jmsReceivingMessageTests = new ArrayList<>();
        Map<String, TestConfigurationResultV1.Test> groupIdToJmsReceivingMessageTestMap = hazelcastInstance.getMap("jmsConnectionTestResults");
        for (String groupId : groupIds) {
            // containsKey followed by get makes two map calls. On a distributed map, an entry
            // could in principle change between them.
            if (groupIdToJmsReceivingMessageTestMap.containsKey(groupId)) {
                jmsReceivingMessageTests.add(groupIdToJmsReceivingMessageTestMap.get(groupId));
            }
        }
        return jmsReceivingMessageTests;
    }

    /**
     * Unlike testJmsConnection, this check reports problems by throwing instead of filling a test
     * entry. It returns silently for virtual agents, for retrieving ways other than agent
     * component, and when JMS integration is disabled.
     */
    public void checkJmsConnection(Agent agent) {
        log.trace("#testJmsConnection(Agent agent): {}", agent);
        if (agent.isVirtual()
            || !agent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)
            || !agent.getDeserializedAdditionalData().isJmsIntegrationEnabled()
        ) {
            return;
        }
        // Uses the same registry key rule as testConnectionProperties. Here a missing template is
        // an error, because integration is enabled at this point.
        JmsTemplate jmsTemplate = jmsTemplatesRegistry.getRegistry().get(agent.getSystemId() + "AgentJmsTemplate");
        if (jmsTemplate == null) {
            throw new ApplicationException(
                String.format(
                    "JMS template is not configured for agent %s (system id: %s), but integration was enabled",
                    agent.getId(),
                    agent.getSystemId()
                )
            );
        }
        checkJmsConnection(agent, jmsTemplate);
    }

    /**
     * Opens a connection from the template's factory and closes it at once through JmsUtils, which
     * does not throw on close failures. Any failure while getting the factory or creating the
     * connection is wrapped in an ApplicationException that keeps the original as its cause. The
     * message holds both the top-level message and the root cause message.
     */
    private void checkJmsConnection(Agent agent, JmsTemplate jmsTemplate) {
        try {
            Connection jmsConnection = jmsTemplate.getConnectionFactory().createConnection();
            JmsUtils.closeConnection(jmsConnection);
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format(
                    "Error occurred while testing JMS connection for agent %s: %s. Root cause: %s",
                    agent.getSystemId(),
                    ExceptionUtils.getMessage(ex),
                    ExceptionUtils.getRootCauseMessage(ex)
                ),
                ex
            );
        }
    }


    /**
     * Reports ERROR when checkServicesExistence returns null. Otherwise it lists each tracked
     * service whose map value is false. For example, with CONNECTIVITY false and DESTINATION true,
     * the error is the connectivity title followed by " is missing.", a blank line and the info
     * text. Services absent from the map are not reported as missing.
     */
    private void testBtpConnectivityAndDestinationServicesPresence(TestConfigurationResultV1.Test testEntry) {
        EnumMap<TypeOfService, Boolean> servicePresence = CloudConnectorParameters.checkServicesExistence();

        if (servicePresence == null) {
            setTestEntryError(
                testEntry,
                "Unable to check service existence due to non-existent VCAP_SERVICES. " + CONFIGURE_CLOUD_CONNECTOR_INFO_MSG
            );
            testEntry.setFinished(true);
            return;
        }

        // Missing services are joined with ". ", and the final "." is added by the builder below.
        // Two missing services give "A is missing. B is missing." before the info text.
        String missingServicesMsg = servicePresence.entrySet().stream()
            .filter(entry -> !entry.getValue() && BTP_SERVICES_FOR_PRESENCE_CHECK.contains(entry.getKey()))
            .map(entry -> String.format("%s is missing", entry.getKey().getTitle()))
            .collect(Collectors.joining(". "));

        if (!missingServicesMsg.isEmpty()) {
            String finalErrorMessage = new StringBuilder()
                .append(missingServicesMsg)
                .append(".\n\n")
                .append(CONFIGURE_CLOUD_CONNECTOR_INFO_MSG)
                .toString();

            setTestEntryError(testEntry, finalErrorMessage);
        } else {
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        }

        testEntry.setFinished(true);
    }

    /**
     * Sets only the message and the ERROR status. Callers must set the finished flag themselves,
     * as both paths of the BTP test do.
     */
    private void setTestEntryError(TestConfigurationResultV1.Test testEntry, String errorMessage) {
        testEntry.setErrorMsg(errorMessage);
        testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
    }

    /**
     * Both Simple Query requests run even if the first one fails. Their error messages are joined
     * with newlines into one entry, so the entry is SUCCESS only when both calls return without an
     * exception.
     */
    private void testSimpleQueryApiConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        String systemId = agent.getSystemId();

        String agentTimezone = agent.getDeserializedAdditionalData().getTimezone();
        // The same start timestamp, one day back in the agent's time zone, is passed to both
        // queries.
        String dateBefore = getDateBefore(agentTimezone);

        List<String> errorMessages = new ArrayList<>();
        errorMessages.addAll(testSimpleQueryApiForIntegrationDirectory(connectionProperties, systemId, agentTimezone, dateBefore));
        errorMessages.addAll(testSimpleQueryApiForESR(connectionProperties, systemId, agentTimezone, dateBefore));

        if (!errorMessages.isEmpty()) {
            testEntry.setErrorMsg(errorMessages.stream().collect(Collectors.joining("\n")));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
        } else {
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        }
        testEntry.setFinished(true);
    }

    /**
     * Queries TrackedObjectType.PARTY with the given timestamp and time zone. The response is
     * discarded, so any call that returns counts as success. Returns an empty list on success and
     * a single message on failure, prefixed with the system id.
     */
    private List<String> testSimpleQueryApiForIntegrationDirectory(
        ConnectionProperties connectionProperties,
        String systemId,
        String agentTimezone,
        String dateBefore
    ) {
        List<String> errorMessages = new ArrayList<>();
        try {
            proSimpleQueryClient.query(connectionProperties, TrackedObjectType.PARTY, dateBefore, agentTimezone, false, null, null);
            log.debug("Agent {} Configuration Test. Integration Directory Simple Query API request was successful.", systemId);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Integration Directory Simple Query API request failed.", systemId, ex);
            errorMessages.add(
                String.format("%s: Error while sending request to Simple Query API for Integration Directory", systemId) +
                    ":\n" +
                    ex.getMessage()
            );
        }
        return errorMessages;
    }

    /**
     * Same pattern as the directory variant, but queries TrackedObjectType.CONTEXT_OBJECTS.
     * Returns an empty list on success or one message naming ESR.
     */
    private List<String> testSimpleQueryApiForESR(
        ConnectionProperties connectionProperties,
        String systemId,
        String agentTimezone,
        String dateBefore
    ) {
        List<String> errorMessages = new ArrayList<>();
        try {
            proSimpleQueryClient.query(connectionProperties, TrackedObjectType.CONTEXT_OBJECTS, dateBefore, agentTimezone, false, null, null);
            log.debug("Agent {} Configuration Test. ESR Simple Query API request was successful.", systemId);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Integration Directory Simple Query API request failed.", systemId, ex);
            errorMessages.add(
                String.format("%s: Error while sending request to Simple Query API for ESR", systemId) +
                    ":\n" +
                    ex.getMessage()
            );
        }
        return errorMessages;
    }

    /**
     * Decentral adapter engines are rejected without a call. Otherwise the test reads the
     * integrated configuration headers through the superclass, logs only their count, and treats
     * any exception as ERROR with the system id prefixed.
     */
    private void testIntegrationDirectory(TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Directory WS API Access Test was skipped because agent is decentral.", agent.getSystemId());
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }
        try {
            ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
            List<MessageHeaderID> integrationDirectoryResponse = getIntegratedConfigurationList(connectionProperties);
            log.debug("Agent {} Configuration Test. {} ICO headers were read successfully", agent.getSystemId(), integrationDirectoryResponse.size());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing integration directory.", agent.getSystemId(), ex);
            testEntry.setErrorMsg(String.format("%s: Error while accessing integration directory", agent.getSystemId()) + ":\n" + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Calls getLoggedMessageBytes with a fixed message key and the literal "AM". The response is
     * never examined, so reaching the operation without an exception is success. When the
     * exception message contains "No operation found", a hint about the missing operation is
     * inserted before the raw message. A null exception message skips the hint instead of failing.
     */
    private void testGetLoggedMessageBytesWS(TestConfigurationResultV1.Test testEntry, String systemId, ConnectionProperties connectionProperties) {
        try {
            adapterMessageMonitorClient.getLoggedMessageBytes(connectionProperties, "7dbb7505-dac5-4f1b-a4ec-72a6a9fab045\\OUTBOUND\\7537450\\EO\\0\\", "AM");
            log.debug("Agent {} Configuration Test. getLoggedMessageBytes WS was successfully accessed.", systemId);
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing getLoggedMessageBytes WS.", systemId, ex);
            testEntry.setErrorMsg(
                String.format("%s: Error while accessing getLoggedMessageBytes WS", systemId)
                    + (ex.getMessage() != null && ex.getMessage().contains("No operation found")
                    ? ". Method getLoggedMessageBytes wasn't found in the AdapterMessageMonitoringVi web service on the agent system. Seems that agent system doesn't have related patch. See SAP note 2437778 to get more information"
                    : ""
                )
                    + ":\n"
                    + ex.getMessage()
            );
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Rejected when JMS integration is disabled. Otherwise it delegates to the private
     * checkJmsConnection. The root cause of the wrapped exception is added to the message through
     * string concatenation, so the text shows its class name and message.
     */
    private void testJmsConnection(TestConfigurationResultV1.Test testEntry, JmsTemplate jmsTemplate, Agent agent) {
        if (!agent.getDeserializedAdditionalData().isJmsIntegrationEnabled()) {
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setErrorMsg("Test will not be processed because JMS integration is disabled");
            testEntry.setFinished(true);
            return;
        }

        try {
            checkJmsConnection(agent, jmsTemplate);
            log.debug("Agent {} Configuration Test. JMS Connection is established successfully", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while testing JMS connection", agent.getSystemId(), ex);
            String messageHeader = String.format("%s: Error while testing JMS connection", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Looks up a fixed factory name through JNDI and casts the result. If a non-factory object is
     * found, the resulting ClassCastException is caught like a failed lookup and reported as
     * ERROR. The factory itself is only logged and not used.
     */
    private void testJmsFactoryAccess(TestConfigurationResultV1.Test testEntry, JndiTemplate jndiTemplate, Agent agent) {
        if (!agent.getDeserializedAdditionalData().isJmsIntegrationEnabled()) {
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setErrorMsg("Test will not be processed because JMS integration is disabled");
            testEntry.setFinished(true);
            return;
        }
        try {
            QueueConnectionFactory connectionFactory = (QueueConnectionFactory) jndiTemplate.lookup("jmsfactory/garravanIrtVP/IRTAgentFactory");
            log.debug("Agent {} Configuration Test. JMS Connection Factory {} was successfully found in the context.", agent.getSystemId(), connectionFactory);
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing JMS Connection Factory.", agent.getSystemId(), ex);
            String messageHeader = String.format("%s: Error while accessing JMS Connection Factory.", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Same pattern as the factory lookup, for a fixed queue name cast to Queue. A failed lookup or
     * an object of the wrong type is reported as ERROR with its root cause.
     */
    private void testJmsQueueAccess(TestConfigurationResultV1.Test testEntry, JndiTemplate jndiTemplate, Agent agent) {
        if (!agent.getDeserializedAdditionalData().isJmsIntegrationEnabled()) {
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setErrorMsg("Test will not be processed because JMS integration is disabled.");
            testEntry.setFinished(true);
            return;
        }
        try {
            Queue queue = (Queue) jndiTemplate.lookup("jmsqueues/garravanIrtVP/IRTAgentQueue");
            log.debug("Agent {} Configuration Test. JMS Queue {} was successfully found in the context.", agent.getSystemId(), queue);
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing JMS Queue.", agent.getSystemId(), ex);
            String messageHeader = String.format("%s: Error while accessing JMS Queue.", agent.getSystemId());
            testEntry.setErrorMsg(messageHeader + ":\n" + ExceptionUtils.getRootCause(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Asks the Prod component to record a test message over the JMS integration type. The entry's
     * run id is passed as the message and logged as the expected response. Any response code other
     * than "SUCCESS" is ERROR carrying the response message, and an exception is ERROR carrying
     * its message.
     */
    private void testJmsIntegrationWithProdComponent(TestConfigurationResultV1.Test testEntry, ConnectionProperties connectionProperties, Agent agent) {
        try {
            MessageObjectOut response = recordingClient.testRecording(connectionProperties,
                testEntry.getTestConfigurationRunId(),
                webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                IntegrationType.JMS
            );
            // "SUCCESS".equals tolerates a null response code, which then counts as an error. A
            // null response object itself would throw and fall into the catch block.
            if ("SUCCESS".equals(response.getResponseCode())) {
                log.debug("Agent {} Configuration Test. Test message was successfully sent to the PROD component's WS and put to the JMS queue.\n " +
                    "Expected response from server: '{}'.", agent.getSystemId(), testEntry.getTestConfigurationRunId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.error("Agent {} Configuration Test. Error on the PROD component while sending message '{}' to the queue: \n{}",
                    agent.getSystemId(), testEntry.getTestConfigurationRunId(), response.getResponseMessage());
                testEntry.setErrorMsg(String.format("Error on the PROD component while sending message '%s' to the queue: \n%s",
                    testEntry.getTestConfigurationRunId(), response.getResponseMessage()));
                testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                testEntry.setFinished(true);
            }
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing PROD component's web service.", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while accessing PROD component's web service: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Throwing inside the try block sends a missing DualStackTester through the same catch path as
     * a failed ping, so the entry is always finished.
     */
    private void testDualStackPing(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            if (dualStackTester == null) {
                throw new MissingDependenciesForDualStackRecordingException();
            }
            dualStackTester.testDualStackPing(agent);
            log.debug("Agent {} Configuration Test. JCo ping was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. JCo ping was not successful", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while pinging dual stack through JCo" + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Same structure as the ping test. A missing DualStackTester or a failed poll becomes ERROR
     * with the exception message appended.
     */
    private void testDualStackPolling(TestConfigurationResultV1.Test testEntry, Agent agent) {
        try {
            if (dualStackTester == null) {
                throw new MissingDependenciesForDualStackRecordingException();
            }
            dualStackTester.testDualStackPolling(agent);
            log.debug("Agent {} Configuration Test. JCo polling was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. JCo polling was not successful", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while polling dual stack through JCo: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Records the run id as a test message over the WS_POLLING integration type. On response code
     * "SUCCESS", the response message is returned as the stored message id. Both the error-code
     * branch and the exception branch fall through to the final null, which makes the caller
     * reject the WS receiving test.
     */
    private String testSavingMessageToTheProdComponentDatabase(TestConfigurationResultV1.Test testEntry, ConnectionProperties connectionProperties, Agent agent) {
        try {
            MessageObjectOut response = recordingClient.testRecording(connectionProperties,
                testEntry.getTestConfigurationRunId(),
                webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                IntegrationType.WS_POLLING
            );
            if ("SUCCESS".equals(response.getResponseCode())) {
                log.debug("Agent {} Configuration Test. Test message was successfully sent to the PROD component's WS and saved in the database. Message id: {}",
                    agent.getSystemId(), testEntry.getTestConfigurationRunId(), response.getResponseMessage());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
                return response.getResponseMessage();
            } else {
                log.error("Agent {} Configuration Test. Error on the PROD component while sending message '{}' to the Prod Component database: \n{}",
                    agent.getSystemId(), testEntry.getTestConfigurationRunId(), response.getResponseMessage());
                testEntry.setErrorMsg(String.format("Error on the PROD component while sending message '%s' to the Prod Component database: \n%s",
                    testEntry.getTestConfigurationRunId(), response.getResponseMessage()));
                testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                testEntry.setFinished(true);
            }
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing PROD component's web service.", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while accessing PROD component's web service: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
        return null;
    }

    /**
     * Fetches the stored message by id, then deletes it before inspecting the response, so the
     * message is removed even when the response carries an error. If the fetch throws, the delete
     * is skipped. If the delete throws, the test is ERROR even when the fetch succeeded.
     */
    private void testReceivingMessageFromTheProdComponentDatabaseThroughWs(TestConfigurationResultV1.Test testEntry, ConnectionProperties connectionProperties,
                                                                           Agent agent, String storedMessageId) {
        try {
            GetStoredMessagesOut response = storedMessageClient.getStoredMessages(connectionProperties,
                webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                Collections.singletonList(storedMessageId),
                null,
                null,
                false,
                true,
                null,
                null
            );
            storedMessageClient.deleteStoredMessages(connectionProperties, Collections.singletonList(storedMessageId));
            // A null error message with an empty or null message list is ERROR "wasn't found". The
            // payload of the first message is decoded as UTF-8 only for the debug log and is not
            // compared with the run id.
            if (response.getErrorMessage() == null) {
                if (CollectionUtils.isEmpty(response.getStoredMessages())) {
                    String errorMsg = String.format("Agent %s Configuration Test. Error error occurred while receiving test message with id %s and content " +
                            "'%s' from Prod component WS: Message wasn't found!",
                        agent.getSystemId(), storedMessageId, testEntry.getTestConfigurationRunId());
                    log.error(errorMsg);
                    testEntry.setErrorMsg(errorMsg);
                    testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                    testEntry.setFinished(true);
                } else {
                    log.debug(
                        "Agent {} Configuration Test. Test message was successfully received from the Prod Component WS. Message id: {}, Message: {}",
                        agent.getSystemId(),
                        storedMessageId,
                        new String(response.getStoredMessages().get(0).getPayload(), StandardCharsets.UTF_8)
                    );
                    testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                    testEntry.setFinished(true);
                }
            } else {
                log.error("Agent {} Configuration Test. Error error occurred while receiving test message with id {} and content '{}' from Prod component WS : \n{}",
                    agent.getSystemId(), storedMessageId, testEntry.getTestConfigurationRunId(), response.getErrorMessage());
                testEntry.setErrorMsg(String.format("Error error occurred while receiving test message with id %s and content '%s' from Prod component WS : \n%s",
                    storedMessageId, testEntry.getTestConfigurationRunId(), response.getErrorMessage()));
                testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
                testEntry.setFinished(true);
            }
        } catch (Exception ex) {
            log.error("Agent {} Configuration Test. Error occurred while accessing PROD component's web service.", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Error occurred while accessing PROD component's web service: " + ExceptionUtils.getMessage(ex));
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Decentral adapter engines are rejected. Otherwise the test probes four marker classes, each
     * mapped to the jar expected to contain it, and lists the jars whose class cannot be loaded.
     * Missing jars give a WARNING, not an ERROR. Even so, anything but SUCCESS makes both EJB
     * tests skip.
     */
    private void testPresenceOfPiLibrariesForDevops(TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath was skipped because agent is decentral.", agent.getSystemId());
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }
        Map<String, String> classForLibrary = new HashMap<String, String>() {{
            put("com.sap.aii.ib.sbeans.clmgmt.ChangeListMgmtHome", "com.sap.xpi.ib.core.jar");
            put("com.sap.aii.ibdir.bom.aio.AllInOne", "com.sap.xpi.ibdir.core.jar");
            put("com.sap.aii.utilxi.misc.api.ResourceException", "com.sap.aii.utilxi.core.jar");
            put("com.sap.guid.IGUID", "sap.com.tc.bl.guidgenerator.impl.jar");
        }};

        List<String> warningMessages = new ArrayList<>();
        // Catching Throwable also counts linkage errors, such as a class found with a missing
        // dependency, as a missing library. Class.forName also initializes the class, so its
        // static initializers run here. HashMap iteration order is unspecified, so the order of
        // jars in the message can vary.
        classForLibrary.entrySet().stream().forEach(entry -> {
            try {
                Class.forName(entry.getKey());
            } catch (Throwable e) {
                warningMessages.add(entry.getValue());
            }
        });
        if (!warningMessages.isEmpty()) {
            log.warn("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath failed.", agent.getSystemId());
            // For example, with two jars missing the message is the header line followed by the
            // two jar names, one per line.
            testEntry.setErrorMsg("The following libraries were not added to classpath: \n" + String.join("\n", warningMessages));
            testEntry.setStatus(TestConfigurationResultV1.Status.WARNING);
            testEntry.setFinished(true);
        } else {
            log.debug("Agent {} Configuration Test. Testing presence of PI libraries for DevOps in classpath was successful", agent.getSystemId());
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            testEntry.setFinished(true);
        }
    }

    /**
     * Decentral adapter engines are rejected first. Otherwise the remote call runs only when the
     * library status is SUCCESS, and it searches the directory registry for an open change list
     * using two random UUIDs. The result is ignored, so completing without a
     * RemoteEjbAccessException is success. Other runtime exceptions are not caught here and leave
     * testConnectionProperties.
     */
    private void testDirectoryEjbApiAccess(TestConfigurationResultV1.Status libraryPresenceStatus, TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. Directory EJB API access Test was skipped because agent is decentral.", agent.getSystemId());
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }
        try {
            if (libraryPresenceStatus.equals(TestConfigurationResultV1.Status.SUCCESS)) {
                changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectId(UUID.randomUUID().toString(), UUID.randomUUID().toString(), RegistryType.INTEGRATION_DIRECTORY, agent);
                log.debug("Agent {} Configuration Test. Directory EJB API access Test was successful", agent.getSystemId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.debug("Agent {} Configuration Test. Directory EJB API access Test was skipped", agent.getSystemId());
                testEntry.setErrorMsg("EJB API Accessibility Test was skipped.");
                testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
                testEntry.setFinished(true);
            }
        } catch (RemoteEjbAccessException ex) {
            log.error("Agent {} Configuration Test. Directory EJB API access Test failed", agent.getSystemId(), ex);
            testEntry.setErrorMsg("Directory EJB API access Test failed: " + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Same pattern as the directory EJB test, but against RegistryType.REPOSITORY. It is rejected
     * for decentral engines or a non-SUCCESS library status, and a RemoteEjbAccessException
     * becomes ERROR.
     */
    private void testEsrEjbApiAccess(TestConfigurationResultV1.Status libraryPresenceStatus, TestConfigurationResultV1.Test testEntry, Agent agent) {
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            log.debug("Agent {} Configuration Test. ESR EJB API Access Test was skipped because agent is decentral.", agent.getSystemId());
            testEntry.setErrorMsg("Skipped because agent is configured as a decentral adapter engine.");
            testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
            testEntry.setFinished(true);
            return;
        }
        try {
            if (libraryPresenceStatus.equals(TestConfigurationResultV1.Status.SUCCESS)) {
                changeListMgmtBeanClient.findOpenChangelistWithObjectByObjectId(UUID.randomUUID().toString(), UUID.randomUUID().toString(), RegistryType.REPOSITORY, agent);
                log.debug("Agent {} Configuration Test. ESR EJB API Access Test was successful", agent.getSystemId());
                testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
                testEntry.setFinished(true);
            } else {
                log.debug("Agent {} Configuration Test. ESR EJB API Access Test was skipped", agent.getSystemId());
                testEntry.setErrorMsg("ESR EJB API Access Test was skipped.");
                testEntry.setStatus(TestConfigurationResultV1.Status.REJECTED);
                testEntry.setFinished(true);
            }
        } catch (RemoteEjbAccessException ex) {
            log.error("Agent {} Configuration Test. ESR EJB API access Test failed", agent.getSystemId(), ex);
            testEntry.setErrorMsg("ESR EJB API Access Test failed: " + ex.getMessage());
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setFinished(true);
        }
    }

    /**
     * Returns the instant one day before now as local time in the agent's zone, with milliseconds
     * and no offset suffix. For example, at 10:00 UTC with a UTC+2 zone, the result is the
     * previous day at 12:00:00.000. An unrecognized zone id makes TimeZone.getTimeZone fall back
     * to GMT without an error.
     */
    private String getDateBefore(String agentTimezone) {
        DateTime dateBefore = new DateTime().minusDays(1);
        FastDateFormat dateFormatWithAgentTimeZone = FastDateFormat.getInstance(
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            TimeZone.getTimeZone(agentTimezone)
        );
        return dateFormatWithAgentTimeZone.format(dateBefore.getMillis());
    }
}
