/*
 * Builds a JMS connection for each agent to that agent's remote queue, and wires it into both a
 * shared JmsTemplate registry and a Camel consumer route. refreshJmsConfiguration walks the agent
 * list. For each eligible agent it looks up a connection factory and queue over JNDI and wraps the
 * factory with the agent's credentials. It then stores a JmsTemplate in JMSTemplatesRegistry and
 * creates, or re-creates, a Camel component plus a JmsReceiverRoute under names derived from the
 * system id. Ineligible agents have any existing route and component torn down. Failures are
 * logged per agent, so one broken agent does not stop the rest.
 */
package com.garravan.irt.pro.integration.jms;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.pro.integration.AbstractExternalIntegrationManager;
import com.garravan.irt.util.IrtCipher;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jms.JmsComponent;
import org.apache.camel.component.jms.JmsConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jms.connection.UserCredentialsConnectionFactoryAdapter;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jndi.JndiTemplate;
import org.springframework.stereotype.Component;

import static javax.naming.Context.INITIAL_CONTEXT_FACTORY;
import static javax.naming.Context.PROVIDER_URL;
import static javax.naming.Context.SECURITY_CREDENTIALS;
import static javax.naming.Context.SECURITY_PRINCIPAL;

/**
 * Spring initialises this bean only after the bean named liquibase.
 */
@DependsOn("liquibase")
@Component
public class JmsIntegrationManager extends AbstractExternalIntegrationManager {

    private static final Logger log = LoggerFactory.getLogger(JmsIntegrationManager.class);

    private final JMSTemplatesRegistry jmsTemplatesRegistry;
    private final CamelContext camelContext;
    private final WebApplicationIdSupplier webApplicationIdSupplier;

    public JmsIntegrationManager(
        JMSTemplatesRegistry jmsTemplatesRegistry,
        CamelContext camelContext,
        OrganizationDao organizationDao,
        AgentMapper agentMapper,
        WebApplicationIdSupplier webApplicationIdSupplier
    ) {
        super(organizationDao, agentMapper);

        this.jmsTemplatesRegistry = jmsTemplatesRegistry;
        this.camelContext = camelContext;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
    }

    /**
     * Base-class hook; hands the whole agent list to refreshJmsConfiguration.
     */
    @Override
    protected void doIntegration(List<Agent> agents) {
        log.debug("#doIntegration(List<Agent> agents): {}", agents);
        refreshJmsConfiguration(agents);
    }

    /**
     * Can be called repeatedly with the current agents: an existing component and route are
     * removed before being added again rather than duplicated. Agents absent from the list are not
     * touched.
     */
    public void refreshJmsConfiguration(List<Agent> agents) {
        log.info("Refreshing Jms Context. {} agents were found", agents.size());
        for (Agent agent : agents) {
            try {
                // Names come from the lower-cased system id, e.g. system id ABC gives
                // abcJmsComponent and abcJmsReceiver. The same names are used for lookup, teardown
                // and creation, so they must stay in step.
                String componentName = String.format("%sJmsComponent", agent.getSystemId().toLowerCase());
                String routeId = String.format("%sJmsReceiver", agent.getSystemId().toLowerCase());

                // An agent is skipped when it is virtual, when JMS integration is off, or when its
                // retrieving way is anything other than AGENT_COMPONENT. A null retrieving way
                // throws here and lands in the generic catch below.
                if (agent.isVirtual() ||
                        !agent.getDeserializedAdditionalData().isJmsIntegrationEnabled() ||
                        !agent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT)
                ) {

                    log.info("Skipping agent {} because it's virtual or messages retrieving way is not AGENT_COMPONENT or JMS integration is disabled.",
                            agent.getSystemId());

                    // Teardown only happens when a route exists, and the component is removed
                    // after its route. A component with no route is left in place.
                    if (camelContext.getRoute(routeId) != null) {
                        // Gives the route up to 60 seconds to stop gracefully before it is
                        // removed.
                        camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
                        boolean isRemoved = camelContext.removeRoute(routeId);
                        if (!isRemoved) {
                            // Thrown exceptions are caught below and logged, and the loop moves on
                            // to the next agent.
                            throw new ApplicationException("Couldn't remove route " + routeId + " for agent " + agent.getSystemId());
                        }
                        camelContext.removeComponent(componentName);
                    }

                    continue;
                }


                // Connects to the agent's JNDI provider at the URL built from the agent,
                // authenticating with its username and decrypted password.
                JndiTemplate jndiTemplate = new JndiTemplate();
                Properties environment = new Properties();
                jndiTemplate.setEnvironment(environment);
                environment.setProperty(INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
                environment.setProperty(PROVIDER_URL, agent.buildJmsUrl());
                environment.setProperty("force_remote", "true");
                environment.setProperty(SECURITY_PRINCIPAL, agent.getUsername());
                environment.setProperty(SECURITY_CREDENTIALS, IrtCipher.decrypt(agent.getPassword()));

                log.info("Lookup JMS objects on {}:", agent.buildJmsUrl());
                log.info("Lookup JMS Connection Factory ...");
                // A failed lookup throws a NamingException, which the generic catch logs.
                QueueConnectionFactory connectionFactory = (QueueConnectionFactory) jndiTemplate.lookup("jmsfactory/garravanIrtVP/IRTAgentFactory");

                // Wraps the looked-up factory so each connection it opens uses the agent's
                // username and decrypted password.
                UserCredentialsConnectionFactoryAdapter connectionFactoryAdapter = new UserCredentialsConnectionFactoryAdapter();
                connectionFactoryAdapter.setTargetConnectionFactory(connectionFactory);
                connectionFactoryAdapter.setUsername(agent.getUsername());
                connectionFactoryAdapter.setPassword(IrtCipher.decrypt(agent.getPassword()));

                // The adapter replaces the raw factory, so both the JmsTemplate and the Camel
                // component below connect with these credentials.
                connectionFactory = connectionFactoryAdapter;
                log.info("Connection factory: {}", connectionFactory);

                log.info("Lookup JMS Queue ...");
                Queue queue = (Queue) jndiTemplate.lookup("jmsqueues/garravanIrtVP/IRTAgentQueue");
                log.info("Queue: {}", queue);

                log.info("Creating JmsTemplate for Agent {}", agent.getSystemId());
                JmsTemplate jmsTemplate = new JmsTemplate();
                jmsTemplate.setConnectionFactory(connectionFactory);
                jmsTemplate.setDefaultDestination(queue);
                // The key keeps the original case of the system id, e.g. ABCAgentJmsTemplate,
                // unlike the lower-cased Camel names; put replaces any template from an earlier
                // refresh.
                jmsTemplatesRegistry.getRegistry().put(agent.getSystemId() + "AgentJmsTemplate", jmsTemplate);

                // hasComponent returns the registered component or null; null means this agent has
                // no component yet.
                JmsComponent agentJmsComponent = (JmsComponent) camelContext.hasComponent(componentName);

                // Built before the branch because both paths need it; the selector uses the web
                // application id of the agent's organization.
                RouteBuilder jmsReceiverRoute = JmsReceiverRoute.create(
                        routeId,
                        componentName,
                        webApplicationIdSupplier.getWebApplicationId(agent.getOrganizationId(), false),
                        agent.getOrganizationId()
                );

                if (agentJmsComponent == null) {
                    addJmsComponentAndRoute(componentName, connectionFactory, queue, jmsReceiverRoute);
                } else {
                    // Rebuild path: stop and remove the route first, then the component it
                    // consumes from, then add both again with the new connection factory.
                    if (camelContext.getRoute(routeId) != null) {
                        camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
                        boolean isRemoved = camelContext.removeRoute(routeId);
                        if (!isRemoved) {
                            throw new ApplicationException("Couldn't remove route " + routeId + " for agent " + agent.getSystemId());
                        }
                    }
                    camelContext.removeComponent(componentName);
                    addJmsComponentAndRoute(componentName, connectionFactory, queue, jmsReceiverRoute);
                }
            } catch (LicenseException ex) {
                String message = String.format(
                        "Error occurred while configuring JMS integration with agent system %s: ", agent.getSystemId()
                );
                // License failures are logged as the message only, without a stack trace.
                log.error(message + ex.getMessage());
            } catch (Exception ex) {
                String message = String.format(
                        "Error occurred while configuring JMS integration with agent system %s: ", agent.getSystemId()
                );
                // Any other failure is logged with its stack trace; either way the loop continues
                // with the next agent.
                log.error(message, ex);
            }
        }
    }

    /**
     * Supplies this class's logger to the base class.
     */
    @Override
    protected Logger getLogger() {
        return log;
    }

    /**
     * Registers a fresh JmsComponent on the given factory, then adds the route; the component goes
     * first because the route's endpoint URI names it.
     */
    private void addJmsComponentAndRoute(
            String componentName,
            QueueConnectionFactory connectionFactory,
            Queue queue,
            RouteBuilder jmsReceiverRoute) throws Exception {
        JmsConfiguration jmsConfiguration = new JmsConfiguration();
        jmsConfiguration.setConnectionFactory(connectionFactory);
        // every destination name resolves to the queue looked up over JNDI
        jmsConfiguration.setDestinationResolver(
                (Session session, String destinationName, boolean pubSubDomain) -> queue
        );

        final JmsComponent agentJmsComponent = new JmsComponent(jmsConfiguration);

        camelContext.addComponent(componentName, agentJmsComponent);
        camelContext.addRoutes(jmsReceiverRoute);
    }
}
