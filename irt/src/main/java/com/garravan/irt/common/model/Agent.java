/*
 * Agent models one connection target: its address, credentials and flags, plus a JSON text field,
 * additionalData, that holds an AdditionalData object with many optional settings. The JSON is
 * parsed lazily into a cached object on first read, and that cache is dropped whenever the text is
 * replaced. Changes made through the cached object reach the text only when
 * serializeAdditionalData runs, so any code that edits settings must call it before the agent is
 * saved or sent. Helpers build URLs from protocol, host and port, mask secrets with a stub, parse
 * dual-stack properties and decide whether a username and password are required.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The generated string form lists only these four fields of this class, so host, credentials and
 * additionalData stay out of log lines that print an agent.
 */
@Getter
@Setter
@ToString(callSuper = true, of = {"organizationId", "systemId", "hasConfidentialData", "securedTestSystem"})
public class Agent extends AbstractEntity {

    // Written in place of every non-blank secret by replacePasswordByStub; blank secrets are left
    // unchanged.
    public static final String PWD_STUB = "SECURED";

    private String organizationId;
    private Platform platform = Platform.PRO;
    private String systemId;
    private String host;
    private Integer port;
    private Protocol protocol = Protocol.http;
    private String username;
    private String password;
    private boolean virtual;
    private boolean hasConfidentialData;
    private boolean securedTestSystem;
    // JSON text of AdditionalData and the form that gets persisted; deserializedAdditionalData
    // below is only a cache built from it.
    private String additionalData;

    // Lazy cache of additionalData. It is excluded from JSON so the settings are not written
    // twice, it is rebuilt by getDeserializedAdditionalData, and it is reset to null by
    // setAdditionalData.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    @JsonIgnore
    private List<Agent> relatedProDecentralAdapterEngines;

    private int numberOfConsumers;

    private int numberOfIntegrationObjects;

    private boolean resetHttpClientForcibly;

    private boolean resetCertificateAndPrivateKey;

    // Masks secrets on the agent in place: the password field directly, and four secrets held in
    // the additional data. Null is ignored. The JSON text is rewritten only when an
    // additional-data secret changed, so an agent whose only secret is the password keeps its
    // original text.
    public static void replacePasswordByStub(Agent agent) {
        if (agent == null) {
            return;
        }

        if (StringUtils.isNotBlank(agent.password)) {
            agent.password = PWD_STUB;
        }

        boolean needToSerializeAdditionalData = false;

        // The first call to the getter parses additionalData, so masking also fills the cache as a
        // side effect.
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getGitPassword())) {
            agent.getDeserializedAdditionalData().setGitPassword(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(PWD_STUB);
            needToSerializeAdditionalData = true;
        }

        // Without this step the cache would be masked while the additionalData text still carried
        // the real secrets.
        if (needToSerializeAdditionalData) {
            agent.serializeAdditionalData();
        }

    }

    // A null or empty list is a no-op, and null elements are skipped by the single-agent overload.
    public static void replacePasswordByStub(List<Agent> agents) {
        if (CollectionUtils.isEmpty(agents)) {
            return;
        }
        for (Agent agent : agents) {
            replacePasswordByStub(agent);
        }
    }

    // Wraps Jackson's checked exception in DataSerializationException. The message uses
    // AdditionalData's toString, which omits the four fields marked ToString.Exclude.
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for Agent model.", additionalData),
                ex
            );
        }
    }

    // readValue reports both malformed JSON and mapping errors as IOException, since
    // JsonProcessingException extends it.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException ex) {
            // the raw data holds secrets, so it is kept out of the message
            throw new DataDeserializationException(
                "Error occurred while deserializing additional data for Agent model.",
                ex
            );
        }
    }

    // A null text yields a fresh AdditionalData with its field defaults, so the cache is never
    // left null after this runs.
    public static void deserializeAdditionalData(Agent agent) {
        if (agent.additionalData != null) {
            agent.setDeserializedAdditionalData(deserializeAdditionalData(agent.additionalData));
        } else {
            agent.setDeserializedAdditionalData(new AdditionalData());
        }
    }


    public static String buildUrl(Protocol protocol, String host, Integer port) {
        return String.format("%s://%s%s", protocol.name(), host, port != null ? ":" + port : "");
    }

    public String getUrl() {
        return buildUrl(protocol, host, port);
    }

    public String getUrlRemovingDefaultPortIfNecessary() {
        if ((Protocol.http.equals(protocol) && Objects.equals(port, 80)) ||
            (Protocol.https.equals(protocol) && Objects.equals(port, 443))) {
            return buildUrl(protocol, host, null);
        } else {
            return buildUrl(protocol, host, port);
        }
    }

    // Falls back to the agent host when jmsHost is blank, and no scheme is added. For example, a
    // blank jmsHost, host "srv" and jmsPort 61616 give "srv:61616".
    public String buildJmsUrl() {
        String jmsHost = getDeserializedAdditionalData().getJmsHost();
        String resolvedHost = StringUtils.isNotBlank(jmsHost) ? jmsHost : host;
        return resolvedHost + ":" + getDeserializedAdditionalData().getJmsPort();
    }

    @JsonIgnore
    public ConnectionProperties toConnectionProperties() {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(this);
    }

    // JsonIgnore stops Jackson from following this property back into the same object.
    @JsonIgnore
    public Agent getSelf() {
        return this;
    }

    // Dropping the cache makes the next getDeserializedAdditionalData parse the new text;
    // otherwise stale settings would still be served.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Copies the cached object back into the JSON text. If the cache was never read, the getter
    // parses the current text first, so the text is simply re-encoded.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    // Parses on first access only. Later edits to the returned object change the cache alone, not
    // the text.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    // Parses a multi-line text into Properties, splitting on LF or CRLF. Blank lines and lines
    // whose first character is '#' are skipped, and keys and values are not trimmed. For example,
    // "# c\na=1\n\nb" gives a=1 and b="".
    public Properties getDualStackProperties() {
        Properties dualStackProperties = new Properties();
        String dualStackPropertiesString = getDeserializedAdditionalData().getDualStackPropertiesString();
        if (StringUtils.isNotEmpty(dualStackPropertiesString)) {
            String[] dualStackPropertiesArray = dualStackPropertiesString.split("\\r?\\n");
            for (String dualStackProperty : dualStackPropertiesArray) {
                if (StringUtils.isNotBlank(dualStackProperty) && !dualStackProperty.startsWith("#")) {
                    // splitPreserveAllTokens keeps empty tokens, so "k=" maps k to "" and "=v"
                    // maps "" to v. A line with no '=' maps the whole line to "". With "a=b=c",
                    // "a" maps to "b=c".
                    String[] propertyKeyAndValue = StringUtils.splitPreserveAllTokens(dualStackProperty, "=", 2);
                    dualStackProperties.setProperty(propertyKeyAndValue[0], propertyKeyAndValue.length > 1 ? propertyKeyAndValue[1] : "");
                }
            }
        }
        return dualStackProperties;
    }

    @JsonIgnore
    public String getIdpName() {
        // Uses at most the first 8 characters of the id, which must not be null: id "abc" gives
        // "idp-abc", and a 12-character id keeps only its first 8.
        int length = Math.min(this.id.length(), 8);
        return String.format("idp-%s", this.id.substring(0, length));
    }

    public boolean isIntegrationSuite() {
        // A case-insensitive substring test on the host; a null host gives false.
        return Platform.CPI.equals(this.platform) && StringUtils.containsIgnoreCase(this.host, "integrationsuite");
    }

    // Integration-suite hosts take an empty path prefix, and every other agent takes "/itspaces".
    public String getItspacesPrefix() {
        return isIntegrationSuite() ? "" : "/itspaces";
    }

    public boolean usernameAndPasswordShouldNotBeUsed() {
        AdditionalData additionalData = getDeserializedAdditionalData();
        // True only when three conditions all hold: the agent is CPI with a custom IdP, or is
        // API_MANAGEMENT; the cloud type is CLOUD_FOUNDRY; and the authentication type is OAUTH.
        // Because getAuthenticationType turns null into BASIC, an unset type never counts as
        // OAUTH.
        return (((Platform.CPI.equals(this.platform) && additionalData.isUseCustomIdp()) || Platform.API_MANAGEMENT.equals(this.platform))
            && CloudPlatformType.CLOUD_FOUNDRY.equals(additionalData.getCloudPlatformType())
            && AuthenticationType.OAUTH.equals(additionalData.getAuthenticationType())
        );
    }

    public boolean usernameAndPasswordMustBeProvided() {
        return !usernameAndPasswordShouldNotBeUsed();
    }

    // Lombok generates accessors, and the explicit getters below replace some of them so that a
    // null read back from JSON becomes its default. Jackson builds this object with the no-arg
    // constructor, so absent keys keep the field initializers, while an explicit null overrides
    // them until the matching getter repairs it.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        public static final String DEFAULT_AGENT_POOLING_CRON_EXPRESSION = "0 0 * * * *";

        public static final String DEFAULT_AGENT_SYNCHRONIZATION_CRON_EXPRESSION = "0 30 */2 * * *";

        public static final Integer MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD = 30;

        private String poolingCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;
        private String synchronizationCronExpression = DEFAULT_AGENT_SYNCHRONIZATION_CRON_EXPRESSION;
        /**
         * Keys come from buildObjectTypeLastChangeDateKey; values are stored as given, without
         * parsing.
         */
        private Map<String, String> objectTypeLastChangeDate;
        private boolean productionSystem = false;
        private boolean dontResolveAsDefaultTestSystem = false;
        private boolean synchronizeIntegrationObjectsForcibly = true;
        private boolean synchronizeTrackedObjectsForcibly = true;
        private ProSystemVersion proSystemVersion;
        private String timezone;
        private ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
        private boolean onlyManualModulesAndLoggingConfigurationUpdate;
        private boolean useProMessagesRetrievingWayPerScenario = true;

        private boolean jmsIntegrationEnabled = false;
        private String jmsHost;
        private Integer jmsPort;

        private boolean prodWsPollingEnabled;
        private ProMessagesDownloadingWay proMessagesDownloadingWay = ProMessagesDownloadingWay.WEB_SERVICE;
        private boolean useNewPollingStrategyForProRegressionTestRuns;

        private boolean automaticCttSynchronizationEnabled;
        private boolean processAutomaticCttSynchronizationForcibly;
        private String defaultSplitterScenarioId;
        private boolean synchronizeUsedSapRepositoryObjectsOnDemand = false;
        private DecentralAdapterEngineSettings decentralAdapterEngineSettings;
        private PartialTestCaseRunningSettings partialTestCaseRunningSettings;

        private boolean monitoredMessagesPollingEnabled;
        private String monitoredMessagesPollingCronExpression;
        private Integer monitoredMessagesPersistencePeriod = MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD;
        private boolean dontUpdateChannelsThroughHmi = false;

        private boolean openMessagesViaDispatcher = false;

        private boolean searchGlobalStagingAndLoggingConfigurationAutomatically = true;
        private String globalIcoStagingConfiguration;
        private String globalIcoLoggingConfiguration;

        private boolean allowAfdWithWrongStatusesForInboundMessages;

        private String messageProcessingHost;

        private boolean monitoringEnabled;

        private boolean gitIntegrationEnabled;
        private boolean skipSynchronizationOfBusinessObjectsInGit;
        private boolean updateBuildGradleAutomatically;
        private boolean updateSettingsGradleAutomatically;
        private boolean updateGitIgnoreAutomatically;
        private boolean addScenarioDocumentation;
        private boolean integrateWithGitPipelines;

        private String gitRemoteUrl;
        private String localPathToRepo;
        private String branchName;
        private String gitUsername;
        /**
         * This exclusion and the three like it keep secrets out of toString, which the
         * serialization error message in the outer class relies on.
         */
        @ToString.Exclude
        private String gitPassword;
        private Set<String> ignoreFiles;

        private boolean keepIflowInTraceModeForActiveRecordingAndTesting;
        private Integer keepIflowInTraceModeTimeout;

        private boolean enableIdeToRunAndUploadScripts;

        private CloudPlatformType cloudPlatformType = CloudPlatformType.NEO;
        private String clientId;
        @ToString.Exclude
        private String clientSecret;
        private boolean doUseOAuthForTesting;
        private String oauthUrl;
        private String loginUrl;

        private String ssoUrl;

        private AuthenticationType authenticationType;
        private String publicApiUrl;
        private String publicApiClientId;
        @ToString.Exclude
        private String publicApiClientSecret;

        private boolean useCustomIdp;
        private String samlUrl;
        private String certificateEntryId;
        private String privateKeyEntryId;

        private String idpApiClientId;
        @ToString.Exclude
        private String idpApiClientSecret;

        private boolean enableDualStackRecording;
        private String dualStackPropertiesString;

        /**
         * Each defaulting getter writes the default back into its field, so a later serialization
         * stores the default explicitly.
         */
        public String getPoolingCronExpression() {
            if (poolingCronExpression == null) {
                poolingCronExpression = DEFAULT_AGENT_POOLING_CRON_EXPRESSION;
            }
            return poolingCronExpression;
        }

        /**
         * Falls back to the pooling default; no separate default exists for this cron.
         */
        public String getMonitoredMessagesPollingCronExpression() {
            if (monitoredMessagesPollingCronExpression == null) {
                monitoredMessagesPollingCronExpression = Agent.AdditionalData.DEFAULT_AGENT_POOLING_CRON_EXPRESSION;
            }
            return monitoredMessagesPollingCronExpression;
        }

        public String getSynchronizationCronExpression() {
            if (synchronizationCronExpression == null) {
                synchronizationCronExpression = DEFAULT_AGENT_SYNCHRONIZATION_CRON_EXPRESSION;
            }
            return synchronizationCronExpression;
        }

        /**
         * A null period, as from an explicit JSON null, is restored to 30.
         */
        public Integer getMonitoredMessagesPersistencePeriod() {
            if (monitoredMessagesPersistencePeriod == null) {
                monitoredMessagesPersistencePeriod = MONITORED_MESSAGES_DEFAULT_PERSISTENCE_PERIOD;
            }
            return monitoredMessagesPersistencePeriod;
        }

        /**
         * Returns the timezone exactly as the user specified it, without any default.
         *
         * @return timezone
         */
        @JsonIgnore
        public String getTimezoneWithoutUsingDefaultTimezone() {
            return timezone;
        }

        public ProMessagesRetrievingWay getProMessagesRetrievingWay() {
            if (proMessagesRetrievingWay == null) {
                proMessagesRetrievingWay = ProMessagesRetrievingWay.PI_MESSAGE_LOG;
            }
            return proMessagesRetrievingWay;
        }

        /**
         * Created on demand so callers never see null. Edits reach the agent's JSON text only
         * after serializeAdditionalData.
         */
        public Map<String, String> getObjectTypeLastChangeDate() {
            if (objectTypeLastChangeDate == null) {
                objectTypeLastChangeDate = new HashMap<>();
            }
            return objectTypeLastChangeDate;
        }

        /**
         * Overwrites any earlier date for the same type. The key is the enum constant name
         * followed by "_LAST_CHANGE_DATE".
         */
        public void updateLastChangeDateByObjectType(TrackedObjectType objectType, String lastChangeDate) {
            getObjectTypeLastChangeDate().put(buildObjectTypeLastChangeDateKey(objectType), lastChangeDate);
        }

        public String getLastChangeDateByObjectType(TrackedObjectType objectType) {
            // Returns null when no date is stored for the type.
            return getObjectTypeLastChangeDate().getOrDefault(buildObjectTypeLastChangeDateKey(objectType), null);
        }

        public void clearLastChangeDateByObjectTypeMap() {
            getObjectTypeLastChangeDate().clear();
        }

        /**
         * The flag is derived only from whether the settings object is present. JsonIgnore keeps
         * it from appearing as an extra JSON property.
         */
        @JsonIgnore
        public boolean isDecentralAdapterEngine() {
            return decentralAdapterEngineSettings != null;
        }

        @JsonIgnore
        public boolean isUsePartialTestCaseRunning() {
            return partialTestCaseRunningSettings != null;
        }

        /**
         * objectType must not be null, since name() is called on it.
         */
        public static String buildObjectTypeLastChangeDateKey(TrackedObjectType objectType) {
            return objectType.name() + "_LAST_CHANGE_DATE";
        }

        /**
         * Stores BASIC on first read, so later reads and any serialization see BASIC rather than
         * null.
         */
        public AuthenticationType getAuthenticationType() {
            if (authenticationType == null) {
                authenticationType = AuthenticationType.BASIC;
            }
            return authenticationType;
        }

        /**
         * Reads the system property irt.sso-url when no value is set and caches it, so it is saved
         * with the settings on the next serialization. If the property is also unset, the field
         * stays null and is checked again on the next call.
         */
        public String getSsoUrl() {
            if (ssoUrl == null) {
                ssoUrl = System.getProperty("irt.sso-url");
            }
            return ssoUrl;
        }
    }

    // A non-null instance in AdditionalData is what marks an agent as a decentral adapter engine.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DecentralAdapterEngineSettings implements Serializable {

        private String decentralAdapterEngineLabel;
        private String parentAgentId;
    }

    // A non-null instance in AdditionalData switches on partial test case running.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PartialTestCaseRunningSettings implements Serializable {

        private Integer maxNumberInOneInterval;
        private String cronExpression;
    }

    // The field defaults to NEO; CLOUD_FOUNDRY is one of the conditions for skipping username and
    // password.
    public enum CloudPlatformType {
        NEO, CLOUD_FOUNDRY
    }

}
