/*
 * Binds the public V1 JSON body used to create an agent and turns it into the Agent domain model.
 * The caller binds the fields through the no-arg constructor and setters, then calls
 * convertToAgent. That method runs AgentStructMapperV1, which copies the connection fields
 * straight onto Agent and routes the platform-specific options into Agent's
 * deserializedAdditionalData, sometimes under a different property name. After that,
 * serializeAdditionalData is called on the result. The Schema annotations document which fields
 * are required and which platform settings each option depends on.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.Protocol;

import io.swagger.v3.oas.annotations.media.Schema;

public class AgentCreationRequestV1 {

    /**
     * Has no explicit mapping, so MapStruct copies it onto the Agent property with the same name;
     * the same holds for platform, host, port, protocol, username, password and virtual.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected String systemId;

    /**
     * The other fields' descriptions depend on this value: PRO options, CPI's
     * messageProcessingHost and the JMS settings under AGENT_COMPONENT retrieval.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected Platform platform;

    /**
     * Goes into deserializedAdditionalData.proSystemVersion, not onto a top-level Agent property.
     */
    @Schema(description = "Used and required only if platform = 'PRO'")
    protected ProSystemVersion proSystemVersion;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected String host;

    /**
     * Declared as Integer, so a request without a port leaves it null instead of 0.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected Integer port;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected Protocol protocol;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected String username;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected String password;

    /**
     * Primitive boolean, so a body that leaves it out yields false even though the schema marks it
     * as required.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    protected boolean virtual;

    /**
     * Copied into deserializedAdditionalData under the same name.
     */
    @Schema(description = "Default EDIFACT splitter scenario (used only if Platform = 'PRO')")
    protected String defaultSplitterScenarioId;

    /**
     * Decides whether the JSON fields or the downloading way apply, according to the descriptions
     * on those fields.
     */
    @Schema(description = "Way of retrieving PRO messages (used only if platform = 'PRO')")
    protected ProMessagesRetrievingWay proMessagesRetrievingWay;

    /**
     * Defaults to false when absent, which switches off the jmsHost and jmsPort settings below.
     */
    @Schema(description = "Is JMS integration enabled (used only if proMessagesRetrievingWay = 'AGENT_COMPONENT')")
    protected boolean jmsIntegrationEnabled;

    @Schema(description = "JMS host (used only if jmsIntegrationEnabled is true)")
    protected String jmsHost;

    /**
     * Declared as Integer, so it stays null when JMS integration is not configured.
     */
    @Schema(description = "JMS port (used only if jmsIntegrationEnabled is true)")
    protected Integer jmsPort;

    /**
     * Stored in deserializedAdditionalData under the same name.
     */
    @Schema(description = "Way of downloading messages (used only if proMessagesRetrievingWay = 'SAP_LOG_MODULE' or 'PI_MESSAGE_LOG')")
    protected ProMessagesDownloadingWay proMessagesDownloadingWay;

    /**
     * Renamed on the way in: it lands in deserializedAdditionalData.prodWsPollingEnabled.
     */
    @Schema(description = "Is automatic web service polling enabled")
    protected boolean wsPollingEnabled;

    /**
     * Copied into deserializedAdditionalData.poolingCronExpression unchanged; the text is not
     * parsed or checked here.
     */
    @Schema(description = "Cron expression for pooling requests (used only if wsPollingEnabled is true)", example = "0 0 * * * *")
    protected String poolingCronExpression;

    /**
     * Stored as deserializedAdditionalData.automaticCttSynchronizationEnabled.
     */
    @Schema(description = "Enable automatic tracked objects synchronization")
    protected boolean automaticTrackedObjectsSynchronizationEnabled;

    /**
     * Stored as deserializedAdditionalData.processAutomaticCttSynchronizationForcibly.
     */
    @Schema(description = "Synchronize forcibly")
    protected boolean processAutomaticTrackedObjectsSynchronizationForcibly;

    /**
     * Renamed on mapping to deserializedAdditionalData.synchronizationCronExpression, dropping the
     * "trackedObjects" prefix.
     */
    @Schema(description = "Cron expression for pooling requests automatic tracked objects synchronization (used only if automaticTrackedObjectsSynchronizationEnabled is true)", example = "0 0 * * * *")
    protected String trackedObjectsSynchronizationCronExpression;

    /**
     * Copied into deserializedAdditionalData.messageProcessingHost.
     */
    @Schema(description = "Host name which is used as an endpoint path part for some adapters in CPI system. It's used by IRT for regression testing of integration flows. Used and required only if platform = 'CPI'")
    protected String messageProcessingHost;

    /**
     * Builds a new Agent through the shared mapper instance rather than by hand, so changing a
     * field here also needs the matching mapping. serializeAdditionalData is called only after the
     * mapper has filled deserializedAdditionalData, so it works on the request's values.
     */
    public Agent convertToAgent() {
        Agent agent = AgentStructMapperV1.INSTANCE.agentCreationRequestV1ToAgent(this);
        agent.serializeAdditionalData();
        return agent;
    }

    /**
     * The generated mapper reads the request through these getters, so renaming one breaks its
     * source mapping.
     */
    public String getSystemId() {
        return systemId;
    }

    public Platform getPlatform() {
        return platform;
    }

    public ProSystemVersion getProSystemVersion() {
        return proSystemVersion;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public String getDefaultSplitterScenarioId() {
        return defaultSplitterScenarioId;
    }

    public ProMessagesRetrievingWay getProMessagesRetrievingWay() {
        return proMessagesRetrievingWay;
    }

    public boolean isJmsIntegrationEnabled() {
        return jmsIntegrationEnabled;
    }

    public String getJmsHost() {
        return jmsHost;
    }

    public Integer getJmsPort() {
        return jmsPort;
    }

    public ProMessagesDownloadingWay getProMessagesDownloadingWay() {
        return proMessagesDownloadingWay;
    }

    public boolean isWsPollingEnabled() {
        return wsPollingEnabled;
    }

    public String getPoolingCronExpression() {
        return poolingCronExpression;
    }

    public boolean isAutomaticTrackedObjectsSynchronizationEnabled() {
        return automaticTrackedObjectsSynchronizationEnabled;
    }

    public boolean isProcessAutomaticTrackedObjectsSynchronizationForcibly() {
        return processAutomaticTrackedObjectsSynchronizationForcibly;
    }

    public String getTrackedObjectsSynchronizationCronExpression() {
        return trackedObjectsSynchronizationCronExpression;
    }

    public String getMessageProcessingHost() {
        return messageProcessingHost;
    }

    /**
     * Setters let the JSON binder fill the object after the no-arg constructor creates it.
     */
    public void setSystemId(final String systemId) {
        this.systemId = systemId;
    }

    public void setPlatform(final Platform platform) {
        this.platform = platform;
    }

    public void setProSystemVersion(final ProSystemVersion proSystemVersion) {
        this.proSystemVersion = proSystemVersion;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setProtocol(final Protocol protocol) {
        this.protocol = protocol;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setVirtual(final boolean virtual) {
        this.virtual = virtual;
    }

    public void setDefaultSplitterScenarioId(final String defaultSplitterScenarioId) {
        this.defaultSplitterScenarioId = defaultSplitterScenarioId;
    }

    public void setProMessagesRetrievingWay(final ProMessagesRetrievingWay proMessagesRetrievingWay) {
        this.proMessagesRetrievingWay = proMessagesRetrievingWay;
    }

    public void setJmsIntegrationEnabled(final boolean jmsIntegrationEnabled) {
        this.jmsIntegrationEnabled = jmsIntegrationEnabled;
    }

    public void setJmsHost(final String jmsHost) {
        this.jmsHost = jmsHost;
    }

    public void setJmsPort(final Integer jmsPort) {
        this.jmsPort = jmsPort;
    }

    public void setProMessagesDownloadingWay(final ProMessagesDownloadingWay proMessagesDownloadingWay) {
        this.proMessagesDownloadingWay = proMessagesDownloadingWay;
    }

    public void setWsPollingEnabled(final boolean wsPollingEnabled) {
        this.wsPollingEnabled = wsPollingEnabled;
    }

    public void setPoolingCronExpression(final String poolingCronExpression) {
        this.poolingCronExpression = poolingCronExpression;
    }

    public void setAutomaticTrackedObjectsSynchronizationEnabled(final boolean automaticTrackedObjectsSynchronizationEnabled) {
        this.automaticTrackedObjectsSynchronizationEnabled = automaticTrackedObjectsSynchronizationEnabled;
    }

    public void setProcessAutomaticTrackedObjectsSynchronizationForcibly(final boolean processAutomaticTrackedObjectsSynchronizationForcibly) {
        this.processAutomaticTrackedObjectsSynchronizationForcibly = processAutomaticTrackedObjectsSynchronizationForcibly;
    }

    public void setTrackedObjectsSynchronizationCronExpression(final String trackedObjectsSynchronizationCronExpression) {
        this.trackedObjectsSynchronizationCronExpression = trackedObjectsSynchronizationCronExpression;
    }

    public void setMessageProcessingHost(final String messageProcessingHost) {
        this.messageProcessingHost = messageProcessingHost;
    }

    /**
     * Needed so a JSON binder can create the object before it calls the setters.
     */
    public AgentCreationRequestV1() {
    }

    /**
     * Takes all 21 fields in declaration order. Neighbouring parameters of the same type, such as
     * the two synchronization booleans or jmsHost next to other Strings, can be swapped without a
     * compile error, so check the order at every call.
     */
    public AgentCreationRequestV1(final String systemId, final Platform platform, final ProSystemVersion proSystemVersion, final String host, final Integer port, final Protocol protocol, final String username, final String password, final boolean virtual, final String defaultSplitterScenarioId, final ProMessagesRetrievingWay proMessagesRetrievingWay, final boolean jmsIntegrationEnabled, final String jmsHost, final Integer jmsPort, final ProMessagesDownloadingWay proMessagesDownloadingWay, final boolean wsPollingEnabled, final String poolingCronExpression, final boolean automaticTrackedObjectsSynchronizationEnabled, final boolean processAutomaticTrackedObjectsSynchronizationForcibly, final String trackedObjectsSynchronizationCronExpression, final String messageProcessingHost) {
        this.systemId = systemId;
        this.platform = platform;
        this.proSystemVersion = proSystemVersion;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.username = username;
        this.password = password;
        this.virtual = virtual;
        this.defaultSplitterScenarioId = defaultSplitterScenarioId;
        this.proMessagesRetrievingWay = proMessagesRetrievingWay;
        this.jmsIntegrationEnabled = jmsIntegrationEnabled;
        this.jmsHost = jmsHost;
        this.jmsPort = jmsPort;
        this.proMessagesDownloadingWay = proMessagesDownloadingWay;
        this.wsPollingEnabled = wsPollingEnabled;
        this.poolingCronExpression = poolingCronExpression;
        this.automaticTrackedObjectsSynchronizationEnabled = automaticTrackedObjectsSynchronizationEnabled;
        this.processAutomaticTrackedObjectsSynchronizationForcibly = processAutomaticTrackedObjectsSynchronizationForcibly;
        this.trackedObjectsSynchronizationCronExpression = trackedObjectsSynchronizationCronExpression;
        this.messageProcessingHost = messageProcessingHost;
    }

    /**
     * The text is built from the getters in declaration order, so an overriding getter in a
     * subclass changes it, and unset fields print as "null".
     */
    @Override
    public String toString() {
        return "AgentCreationRequestV1(systemId=" + this.getSystemId() + ", platform=" + this.getPlatform() + ", proSystemVersion=" + this.getProSystemVersion() + ", host=" + this.getHost() + ", port=" + this.getPort() + ", protocol=" + this.getProtocol() + ", username=" + this.getUsername() + ", password=" + this.getPassword() + ", virtual=" + this.isVirtual() + ", defaultSplitterScenarioId=" + this.getDefaultSplitterScenarioId() + ", proMessagesRetrievingWay=" + this.getProMessagesRetrievingWay() + ", jmsIntegrationEnabled=" + this.isJmsIntegrationEnabled() + ", jmsHost=" + this.getJmsHost() + ", jmsPort=" + this.getJmsPort() + ", proMessagesDownloadingWay=" + this.getProMessagesDownloadingWay() + ", wsPollingEnabled=" + this.isWsPollingEnabled() + ", poolingCronExpression=" + this.getPoolingCronExpression() + ", automaticTrackedObjectsSynchronizationEnabled=" + this.isAutomaticTrackedObjectsSynchronizationEnabled() + ", processAutomaticTrackedObjectsSynchronizationForcibly=" + this.isProcessAutomaticTrackedObjectsSynchronizationForcibly() + ", trackedObjectsSynchronizationCronExpression=" + this.getTrackedObjectsSynchronizationCronExpression() + ", messageProcessingHost=" + this.getMessageProcessingHost() + ")";
    }
}
