/*
 * Builds the module chain pieces and message templates used to run tests against adapter channels.
 * SaveModule and SapLogModule each build four stages as a ProcessStep plus a ParameterGroup,
 * linked only by an equal parameter group ID string. Each also has an isValidModule check that
 * tells which stage an existing step and group belong to. ProTestingConstants supplies parameter
 * names, property filters and String.format templates for XI SOAP envelopes, and AdditionalModule
 * lists known module names. DefaultAdapters fills DEFAULT_MODULES once in a static block, mapping
 * adapter types to default chains whose entries carry IRTModulePosition tags.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ModuleTypeCode;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class IntegrationConstants {

    /**
     * Not final, so any code can reassign it at run time and every later reader sees the new
     * value; 100 is only the value set when the class loads.
     */
    public static int MAX_COUNT_OBJECTS_IN_CHANGE_LIST = 100;

    /**
     * Groups the values used to build and read test messages: dynamic configuration record names,
     * filters for message property names, header names, a default sender channel and String.format
     * templates for SOAP envelopes.
     */
    public static class ProTestingConstants {
        /**
         * Created once when the class loads and shared by every reader of this constant, so a
         * change made to it through any setter would be seen everywhere.
         */
        public static final IntegrationObject.TestConfiguration DEFAULT_PRO_TEST_CONFIGURATION = new IntegrationObject.TestConfiguration();

        /**
         * The same namespace text is written out again inside MIGRATION_TEST_XI_REQUEST_TEMPLATE
         * and DYNAMIC_CONFIG_BLOCK. Those templates hold their own copy of the literal, so editing
         * this constant does not change them.
         */
        public static final String LOCAL_PROPERTIES_NAMESPACE = "http://garravan.com/irt/";

        /**
         * These names also appear as literal record names in the envelope templates below (Mode,
         * StopMessage, UseExpectedThirdStageMessage, InboundMessageId, TestRunId). Renaming one
         * here leaves the template text unchanged, so both must be edited together.
         */
        public static final String MODE_PARAMETER_NAME = "Mode";
        public static final String STOPMESSAGE_PARAMETER_NAME = "StopMessage";
        public static final String USE_EXPECTED_THIRD_STAGE_MESSAGE_PARAMETER_NAME = "UseExpectedThirdStageMessage";
        public static final String INBOUND_MESSAGE_ID_PARAMETER_NAME = "InboundMessageId";
        public static final String TEST_RUN_ID_PARAMETER_NAME = "TestRunId";

        /**
         * If these are matched as prefixes, an entry ending in a colon such as SAP_RunId: only
         * matches names that go on with a colon. A bare entry such as Camel matches any name
         * beginning with those letters.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTY_PREFIXES = new String[] {
            "http://sap.com/xi/XI/Message/30", "http://sap.com/xi/XI/System", "http://sap.com/xi/XI/EDISeparator/EDISeparator", "SAP_TRACE_HEADER_", "Camel",
            "StatusProvider_ID", "SAP_Auth", "SAP_MessageProcessing", "SAP_MplCorrelationId:", "SAP_PregeneratedMplId:", "SAP-PASSPORT:", "SAP_Monitoring",
            "SAP_RunId:", "SAP_Inspect", "SAP_MPL_LogLevel", "SapDataStoreId:", "breadcrumbId:", "IRTSAVE:", "StatusProvider_CAMEL", "Memory-", "ModelStepId"
        };

        /**
         * Whole property names. Each of the six also appears in the prefix list followed by a
         * colon (SAP_RunId and SAP_RunId:, IRTSAVE and IRTSAVE:), so the bare name and the colon
         * form are both listed.
         */
        public static final String[] DEFAULT_IGNORED_PROPERTIES = new String[] {
            "SAP_MplCorrelationId", "SAP_PregeneratedMplId", "SAP_RunId", "SAP-PASSPORT", "breadcrumbId", "IRTSAVE"
        };

        /**
         * Lower-case header names. getQualifiedNamesOfDefaultCpiHttpHeaders turns each one into
         * the qualified name of a trace message header property.
         */
        public static final String[] DEFAULT_CPI_HTTP_HEADERS = new String[] {
            "content-length", "cookie", "postman-token", "origin", "x-sap-host", "x-forwarded-for", "tenant_alias", "x-sap-host", "authorization",
            "sap-account-ignorefromurl", "host", "connection", "cache-control", "user-agent", "transfer-encoding"
        };

        /**
         * Builds a short-lived RunStepProperty for each header only to use its qualified-name
         * logic with type TRACE_MESSAGE_HEADER. The result keeps array order with one entry per
         * array element, and each call returns a new list that the caller may change.
         */
        public static List<String> getQualifiedNamesOfDefaultCpiHttpHeaders() {
            List<String> headers = new ArrayList<>();
            for (String defaultCpiHttpHeader : DEFAULT_CPI_HTTP_HEADERS) {
                RunStepProperty runStepProperty = new RunStepProperty();
                runStepProperty.setName(defaultCpiHttpHeader);
                runStepProperty.setPropertyType(PropertyType.TRACE_MESSAGE_HEADER);
                headers.add(runStepProperty.getQualifiedName());
            }
            return headers;
        }

        /**
         * Default sender channel identity, built once from two fixed literals and shared by all
         * readers.
         */
        public static final CommunicationChannelID DEFAULT_XI_CHANNEL = CommunicationChannelID.builder()
            .componentID("TEST_MigrationHelper")
            .channelID("TEST_MigrationHelperSender")
            .build();

        /**
         * String.format template with thirteen %s slots, filled in this order: message ID, time
         * sent, sender party, sender service, receiver block (see RECEIVER_BLOCK_TEMPLATE),
         * interface namespace, interface name, quality of service, queue ID, StopMessage value,
         * UseExpectedThirdStageMessage value, extra records (see DYNAMIC_CONFIG_BLOCK) and payload
         * content ID. The Mode record is fixed to TEST. String.format does no XML escaping, and
         * too few arguments throw MissingFormatArgumentException.
         */
        public static final String MIGRATION_TEST_XI_REQUEST_TEMPLATE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header><sap:Main xmlns:sap='http://sap.com/xi/XI/Message/30' "
            + "versionMajor='3' versionMinor='1' soapenv:mustUnderstand='1'><sap:MessageClass>ApplicationMessage</sap:MessageClass><sap:ProcessingMode>"
            + "asynchronous</sap:ProcessingMode><sap:MessageId>%s</sap:MessageId><sap:TimeSent>%s</sap:TimeSent><sap:Sender><sap:Party agency='http://sap.com/xi/XI' scheme='XIParty'>"
            + "%s</sap:Party><sap:Service>%s</sap:Service></sap:Sender>%s<sap:Interface namespace='%s'>%s</sap:Interface></sap:Main><sap:ReliableMessaging xmlns:sap='http://sap.com/xi/XI/Message/30' soapenv:mustUnderstand='1'><sap:QualityOfService>%s</sap:QualityOfService><sap:QueueId>%s</sap:QueueId></sap:ReliableMessaging><sap:DynamicConfiguration xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sap=\"http://sap.com/xi/XI/Message/30\"><sap:Record namespace=\"http://garravan.com/irt/\" name=\"Mode\">TEST</sap:Record>"
            + "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"StopMessage\">%s</sap:Record><sap:Record namespace=\"http://garravan.com/irt/\" name=\"UseExpectedThirdStageMessage\">%s</sap:Record>%s</sap:DynamicConfiguration></soapenv:Header><soapenv:Body><sap:Manifest xmlns:sap=\"http://sap.com/xi/XI/Message/30\" "
            + "xmlns:xlink=\"http://www.w3.org/1999/xlink\"><sap:Payload xlink:type=\"simple\" "
            + "xlink:href=\"cid:%s\"><sap:Name>MainDocument</sap:Name><sap:Description/><sap:Type>Application</sap:Type></sap:Payload></sap:Manifest></soapenv:Body></soapenv:Envelope>";

        /**
         * Two slots, receiver party and then receiver service, with the agency and scheme
         * attributes left empty. Its output fits the fifth slot of both envelope templates.
         */
        public static final String RECEIVER_BLOCK_TEMPLATE = "<sap:Receiver><sap:Party agency='' scheme=''>%s</sap:Party><sap:Service>%s</sap:Service></sap:Receiver>";

        /**
         * Three slots: inbound message ID, test run ID, then a trailing slot for further records,
         * such as concatenated DYNAMIC_CONFIG_RECORD output. A newline follows the TestRunId
         * record. The whole result fits the twelfth slot of MIGRATION_TEST_XI_REQUEST_TEMPLATE.
         */
        public static final String DYNAMIC_CONFIG_BLOCK = "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"InboundMessageId\">%s</sap:Record>"
            + "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"TestRunId\">%s</sap:Record>\n" + "%s";

        /**
         * One record per format call, with slots for namespace, name and value, ending in a
         * newline. For example, formatting with LOCAL_PROPERTIES_NAMESPACE, Mode and TEST gives
         * the same record content as the fixed Mode record, apart from the newline.
         */
        public static final String DYNAMIC_CONFIG_RECORD = "<sap:Record namespace=\"%s\" name=\"%s\">%s</sap:Record>\n";

        /**
         * The same envelope as MIGRATION_TEST_XI_REQUEST_TEMPLATE without the DynamicConfiguration
         * header, so it has ten slots. In order they are message ID, time sent, sender party,
         * sender service, receiver block, interface namespace, interface name, quality of service,
         * queue ID and payload content ID. The escaped single quotes produce the same characters
         * as plain ones.
         */
        public static final String XI_REQUEST_TEMPLATE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header><sap:Main xmlns:sap=\'http"
            + "://sap.com/xi/XI/Message/30\' versionMajor=\'3\' versionMinor=\'1\' soapenv:mustUnderstand=\'1\'><sap:MessageClass>ApplicationMessage</sap:MessageClass><sap:ProcessingMode>asynchronous</sap:ProcessingMode><sap:MessageId>"
            + "%s</sap:MessageId><sap:TimeSent>%s</sap:TimeSent><sap:Sender><sap:Party agency=\'http://sap.com/xi/XI\' scheme=\'XIParty\'>%s</sap:Party><sap:Service>%s</sap:Service>"
            + "</sap:Sender>%s<sap:Interface namespace=\'%s\'>%s</sap:Interface></sap:Main><sap:ReliableMessaging xmlns:sap=\'http://sap.com/xi/XI/Message/30\' soapenv:mustUnderstand=\'1\'>"
            + "<sap:QualityOfService>%s</sap:QualityOfService><sap:QueueId>%s</sap:QueueId></sap:ReliableMessaging></soapenv:Header><soapenv:Body><sap:Manifest xmlns:sap=\"http://sap.com/xi/XI/Message/30\" "
            + "xmlns:xlink=\"http://www.w3.org/1999/xlink\"><sap:Payload xlink:type=\"simple\" "
            + "xlink:href=\"cid:%s\"><sap:Name>MainDocument</sap:Name><sap:Description/><sap:Type>Application</sap:Type></sap:Payload></sap:Manifest></soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Pairs each kind of stage module with its JNDI name. Each title equals the matching constant
     * below (SaveModule.SAVE_MODULE_JNDI, SapLogModule.SAP_LOG_MODULE_JNDI), but it is a separate
     * literal and must be kept in step by hand.
     */
    public enum ModuleType {

        IRT_MODULE("IRT/SaveModule"),
        SAP_LOG_MODULE("localejbs/AF_Modules/MessageLoggerBean");

        private String title;

        ModuleType(String title) {
            this.title = title;
        }

        /**
         * SAP_LOG_MODULE maps to the constant of the same name and AGENT_COMPONENT maps to
         * IRT_MODULE. Every other value returns null, which callers must handle. A null argument
         * throws NullPointerException, as any switch on a null enum does.
         */
        public static ModuleType fromProMessageRetrievingWay(ProMessagesRetrievingWay messagesRetrievingWay) {
            switch (messagesRetrievingWay) {
                case SAP_LOG_MODULE:
                    return ModuleType.SAP_LOG_MODULE;
                case AGENT_COMPONENT:
                    return ModuleType.IRT_MODULE;
                default:
                    return null;
            }
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Plain scenario kinds with no data or behaviour of their own.
     */
    public enum ScenarioType {
        NORMAL_ICO,
        SENDER_AGREEMENT,
        RECEIVER_AGREEMENT,
        ASYNC_SYNC_BRIDGE,
        SYNC_ASYNC_BRIDGE,
    }

    /**
     * Builds the four stage steps for the bean at SAVE_MODULE_JNDI. Each getStageN returns a
     * ProcessStep naming a parameter group ID, and getStageNParameterGroup returns a group with
     * that same ID. Only that string links the two, so a channel needs both, and every call builds
     * new objects.
     */
    public static class SaveModule {

        public static final String SAVE_MODULE_JNDI = "IRT/SaveModule";

        /**
         * Every stage group ID starts with this prefix, which isValidModule checks; for example,
         * stage 2 gives irtSaveGroup_Stage_2.
         */
        public static final String SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX = "irtSaveGroup";
        private static final String SAVE_MODULE_STAGE_1_PARAMETER_GROUP_ID = SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX + "_Stage_1";
        private static final String SAVE_MODULE_STAGE_2_PARAMETER_GROUP_ID = SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX + "_Stage_2";
        private static final String SAVE_MODULE_STAGE_3_PARAMETER_GROUP_ID = SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX + "_Stage_3";
        private static final String SAVE_MODULE_STAGE_4_PARAMETER_GROUP_ID = SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX + "_Stage_4";

        /**
         * The stage values written under this name are the strings 1 to 4, the same strings
         * IRTModulePosition.getStageNumber returns.
         */
        public static final String STAGE_PARAMETER_NAME = "Stage";
        /**
         * Its value is the enum constant name: the caller's object type for stages 1 and 2, and
         * always ICO for stages 3 and 4.
         */
        private static final String OBJECT_TYPE_PARAMETER_NAME = "ObjectType";

        /**
         * Step for the CallSapAdapter bean. It pairs with getXISenderCallSapAdapterParameterGroup
         * through the group ID xi.
         */
        public static ProcessStep getXISenderCallSapAdapter() {
            return ProcessStep.builder()
                .moduleName("CallSapAdapter")
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID("xi")
                .build();
        }

        /**
         * Both properties are set to the string true. The list is copied into an ArrayList because
         * Arrays.asList is fixed-size, so callers can still add or remove parameters.
         */
        public static ParameterGroup getXISenderCallSapAdapterParameterGroup() {
            return ParameterGroup.builder()
                .parameterGroupID("xi")
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name("generateSysAck")
                        .value("true")
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name("ignoreDuplicate")
                        .value("true")
                        .build())))
                .build();
        }

        /**
         * Step for the REST adapter bean, naming the group ID rest. DefaultAdapters lists the same
         * bare bean name under the REST key.
         */
        public static ProcessStep getRestAdapter() {
            return ProcessStep.builder()
                .moduleName("sap.com/com.sap.aii.adapter.rest.app/RESTAdapterBean")
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID("rest")
                .build();
        }

        /**
         * Stage 1 step. Pair it with getStage1ParameterGroup, which uses the same group ID,
         * irtSaveGroup_Stage_1.
         */
        public static ProcessStep getStage1() {
            return ProcessStep.builder()
                .moduleName(SAVE_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAVE_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Group with Stage=1 and ObjectType set to the enum constant name. A null objectType
         * throws NullPointerException at objectType.name().
         */
        public static ParameterGroup getStage1ParameterGroup(IntegrationObjectType objectType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAVE_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(STAGE_PARAMETER_NAME)
                        .value("1")
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(OBJECT_TYPE_PARAMETER_NAME)
                        .value(objectType.name())
                        .build()
                )))
                .build();
        }

        /**
         * Stage 2 step. Its group ID, irtSaveGroup_Stage_2, matches getStage2ParameterGroup.
         */
        public static ProcessStep getStage2() {
            return ProcessStep.builder()
                .moduleName(SAVE_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAVE_MODULE_STAGE_2_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Same shape as stage 1 but with Stage=2; the object type still comes from the caller.
         */
        public static ParameterGroup getStage2ParameterGroup(IntegrationObjectType objectType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAVE_MODULE_STAGE_2_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(STAGE_PARAMETER_NAME)
                        .value("2")
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(OBJECT_TYPE_PARAMETER_NAME)
                        .value(objectType.name())
                        .build()
                )))
                .build();
        }

        /**
         * Stage 3 step, group ID irtSaveGroup_Stage_3.
         */
        public static ProcessStep getStage3() {
            return ProcessStep.builder()
                .moduleName(SAVE_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAVE_MODULE_STAGE_3_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Unlike stages 1 and 2, this takes no argument, and ObjectType is always ICO.
         */
        public static ParameterGroup getStage3ParameterGroup() {
            return ParameterGroup.builder()
                .parameterGroupID(SAVE_MODULE_STAGE_3_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(STAGE_PARAMETER_NAME)
                        .value("3")
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(OBJECT_TYPE_PARAMETER_NAME)
                        .value(IntegrationObjectType.ICO.name())
                        .build()
                )))
                .build();
        }

        /**
         * Stage 4 step, group ID irtSaveGroup_Stage_4.
         */
        public static ProcessStep getStage4() {
            return ProcessStep.builder()
                .moduleName(SAVE_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAVE_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Stage=4 with ObjectType fixed to ICO, as in stage 3.
         */
        public static ParameterGroup getStage4ParameterGroup() {
            return ParameterGroup.builder()
                .parameterGroupID(SAVE_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(STAGE_PARAMETER_NAME)
                        .value("4")
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(OBJECT_TYPE_PARAMETER_NAME)
                        .value(IntegrationObjectType.ICO.name())
                        .build()
                )))
                .build();
        }

        /**
         * Returns true only when three things hold. The step names SAVE_MODULE_JNDI exactly, its
         * group ID starts with irtSaveGroup, and the given group holds a parameter named Stage, in
         * any letter case, whose value equals the stage number as text. For example, stage 3
         * matches stage=3 but not 03. The group's own ID is never compared with the step's, so the
         * caller must pass the matching group. A null step group ID throws NullPointerException.
         */
        public static boolean isValidModule(ProcessStep processStep, ParameterGroup parameterGroup, int stage) {
            if (SAVE_MODULE_JNDI.equals(processStep.getModuleName())
                && processStep.getParameterGroupID().startsWith(SAVE_MODULE_PARAMETER_GROUP_ID_PREFIX)
            ) {
                // A parameter with a null name never matches, because StringUtils.upperCase
                // returns null for null. The first match ends the scan, so any later Stage entries
                // are not looked at.
                for (RestrictedGenericProperty parameter : parameterGroup.getParameter()) {
                    if (STAGE_PARAMETER_NAME.toUpperCase().equals(StringUtils.upperCase(parameter.getName()))
                        && String.valueOf(stage).equals(parameter.getValue())) {
                        return true;
                    }
                }
                // Reached when the step is a save step but no parameter carries the requested
                // stage, for example asking for stage 4 with a stage 1 group.
                return false;
            }
            return false;
        }
    }

    /**
     * Builds steps and groups that place the logger bean at SAP_LOG_MODULE_JNDI at four stages. As
     * in SaveModule, each step and its group share an ID. Here the log.location value is also set
     * to the base ID, and isValidModule reads the stage from that value.
     */
    public static class SapLogModule {

        /**
         * Same string as the title of ModuleType.SAP_LOG_MODULE.
         */
        public static final String SAP_LOG_MODULE_JNDI = "localejbs/AF_Modules/MessageLoggerBean";

        /**
         * Group IDs are the prefix followed directly by the digit, for example irtLogStage3, with
         * no separator, unlike the _Stage_ form used by SaveModule.
         */
        public static final String SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX = "irtLogStage";
        public static final String SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID = SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX + "1";
        public static final String SAP_LOG_MODULE_STAGE_2_PARAMETER_GROUP_ID = SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX + "2";
        public static final String SAP_LOG_MODULE_STAGE_3_PARAMETER_GROUP_ID = SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX + "3";
        public static final String SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID = SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX + "4";

        /**
         * The regular group getters compute log.condition from the processing type and stage. The
         * migration helper groups set it to fixed values instead.
         */
        public static final String CONDITION_PARAMETER_NAME = "log.condition";
        public static final String LOCATION_PARAMETER_NAME = "log.location";

        /**
         * Stage 1 step, group ID irtLogStage1.
         */
        public static ProcessStep getStage1() {
            return ProcessStep.builder()
                .moduleName(SAP_LOG_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                .build();
        }

        // produces process steps for parameter groups irtLogStage1Sync and irtLogStage1Async
        public static List<ProcessStep> getStage1ForMigrationHelperScenario() {
            // Sync comes first and Async second, the same order as
            // getStage1ParameterGroupForMigrationHelperScenario, so index i in each list belongs
            // together. Arrays.asList gives a fixed-size list, so adding or removing a step throws
            // UnsupportedOperationException.
            return Arrays.asList(
                ProcessStep.builder()
                    .moduleName(SAP_LOG_MODULE_JNDI)
                    .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID + "Sync")
                    .build(),
                ProcessStep.builder()
                    .moduleName(SAP_LOG_MODULE_JNDI)
                    .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID + "Async")
                    .build()
            );
        }

        /**
         * log.location is the base ID irtLogStage1. log.condition comes from
         * ProcessingType.resolveLogConditionValue with BEFORE_SENDER_MAPPING, so it depends on the
         * scenario's processing type.
         */
        public static ParameterGroup getStage1ParameterGroup(ProcessingType scenarioProcessingType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(LOCATION_PARAMETER_NAME)
                        .value(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(CONDITION_PARAMETER_NAME)
                        .value(ProcessingType.resolveLogConditionValue(scenarioProcessingType, MessageProcessingStage.BEFORE_SENDER_MAPPING))
                        .build()
                )))
                .build();
        }

        // produces parameter groups irtLogStage1Sync and irtLogStage1Async
        public static List<ParameterGroup> getStage1ParameterGroupForMigrationHelperScenario() {
            // Both groups set log.location to the base ID irtLogStage1 rather than their own
            // suffixed IDs, so isValidModule for stage 1 accepts either group. The Sync group uses
            // condition 2 and the Async group uses 1; neither is resolved from a processing type.
            return Arrays.asList(
                ParameterGroup.builder()
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID + "Sync")
                    .parameter(new ArrayList<>(Arrays.asList(
                        RestrictedGenericProperty.builder()
                            .name(LOCATION_PARAMETER_NAME)
                            .value(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                            .build(),
                        RestrictedGenericProperty.builder()
                            .name(CONDITION_PARAMETER_NAME)
                            .value("2")
                            .build()
                    )))
                    .build(),
                ParameterGroup.builder()
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID + "Async")
                    .parameter(new ArrayList<>(Arrays.asList(
                        RestrictedGenericProperty.builder()
                            .name(LOCATION_PARAMETER_NAME)
                            .value(SAP_LOG_MODULE_STAGE_1_PARAMETER_GROUP_ID)
                            .build(),
                        RestrictedGenericProperty.builder()
                            .name(CONDITION_PARAMETER_NAME)
                            .value("1")
                            .build()
                    )))
                    .build()
            );
        }

        /**
         * Stage 2 step, group ID irtLogStage2.
         */
        public static ProcessStep getStage2() {
            return ProcessStep.builder()
                .moduleName(SAP_LOG_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAP_LOG_MODULE_STAGE_2_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Location irtLogStage2, with the condition resolved for AFTER_SENDER_MAPPING.
         */
        public static ParameterGroup getStage2ParameterGroup(ProcessingType scenarioProcessingType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAP_LOG_MODULE_STAGE_2_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(LOCATION_PARAMETER_NAME)
                        .value(SAP_LOG_MODULE_STAGE_2_PARAMETER_GROUP_ID)
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(CONDITION_PARAMETER_NAME)
                        .value(ProcessingType.resolveLogConditionValue(scenarioProcessingType, MessageProcessingStage.AFTER_SENDER_MAPPING))
                        .build()
                )))
                .build();
        }

        /**
         * Stage 3 step, group ID irtLogStage3.
         */
        public static ProcessStep getStage3() {
            return ProcessStep.builder()
                .moduleName(SAP_LOG_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAP_LOG_MODULE_STAGE_3_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * Location irtLogStage3, with the condition resolved for SYNC_SERVICE_RESPONSE.
         */
        public static ParameterGroup getStage3ParameterGroup(ProcessingType scenarioProcessingType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAP_LOG_MODULE_STAGE_3_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(LOCATION_PARAMETER_NAME)
                        .value(SAP_LOG_MODULE_STAGE_3_PARAMETER_GROUP_ID)
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(CONDITION_PARAMETER_NAME)
                        .value(ProcessingType.resolveLogConditionValue(scenarioProcessingType, MessageProcessingStage.SYNC_SERVICE_RESPONSE))
                        .build()
                )))
                .build();
        }

        /**
         * Stage 4 step, group ID irtLogStage4.
         */
        public static ProcessStep getStage4() {
            return ProcessStep.builder()
                .moduleName(SAP_LOG_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                .build();
        }

        // produces process steps for parameter groups irtLogStage4Sync and irtLogStage4Async
        public static List<ProcessStep> getStage4ForMigrationHelperScenario() {
            // Same pattern as the stage 1 pair: Sync then Async, in a fixed-size list, with IDs
            // irtLogStage4Sync and irtLogStage4Async.
            return Arrays.asList(
                ProcessStep.builder()
                    .moduleName(SAP_LOG_MODULE_JNDI)
                    .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID + "Sync")
                    .build(),
                ProcessStep.builder()
                    .moduleName(SAP_LOG_MODULE_JNDI)
                    .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID + "Async")
                    .build()
            );
        }

        /**
         * Location irtLogStage4, with the condition resolved for AFTER_RESULT_MAPPING.
         */
        public static ParameterGroup getStage4ParameterGroup(ProcessingType scenarioProcessingType) {
            return ParameterGroup.builder()
                .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Arrays.asList(
                    RestrictedGenericProperty.builder()
                        .name(LOCATION_PARAMETER_NAME)
                        .value(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                        .build(),
                    RestrictedGenericProperty.builder()
                        .name(CONDITION_PARAMETER_NAME)
                        .value(ProcessingType.resolveLogConditionValue(scenarioProcessingType, MessageProcessingStage.AFTER_RESULT_MAPPING))
                        .build()
                )))
                .build();
        }

        // produces parameter groups irtLogStage4Sync and irtLogStage4Async
        public static List<ParameterGroup> getStage4ParameterGroupForMigrationHelperScenario() {
            // Mirrors the stage 1 migration groups. Both use location irtLogStage4, with the
            // condition fixed at 2 for Sync and 1 for Async.
            return Arrays.asList(
                ParameterGroup.builder()
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID + "Sync")
                    .parameter(new ArrayList<>(Arrays.asList(
                        RestrictedGenericProperty.builder()
                            .name(LOCATION_PARAMETER_NAME)
                            .value(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                            .build(),
                        RestrictedGenericProperty.builder()
                            .name(CONDITION_PARAMETER_NAME)
                            .value("2")
                            .build()
                    )))
                    .build(),
                ParameterGroup.builder()
                    .parameterGroupID(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID + "Async")
                    .parameter(new ArrayList<>(Arrays.asList(
                        RestrictedGenericProperty.builder()
                            .name(LOCATION_PARAMETER_NAME)
                            .value(SAP_LOG_MODULE_STAGE_4_PARAMETER_GROUP_ID)
                            .build(),
                        RestrictedGenericProperty.builder()
                            .name(CONDITION_PARAMETER_NAME)
                            .value("1")
                            .build()
                    )))
                    .build()
            );
        }

        /**
         * Works like SaveModule.isValidModule but keys on log.location. It returns true only when
         * the step names SAP_LOG_MODULE_JNDI exactly, its group ID starts with irtLogStage, and a
         * parameter named log.location, in any case, has the value irtLogStage plus the stage
         * number. For example, stage 4 needs irtLogStage4, which the plain group and both
         * migration groups carry. The expected text comes from a format literal, not from the
         * prefix constant.
         */
        public static boolean isValidModule(ProcessStep processStep, ParameterGroup parameterGroup, int stage) {
            if (SAP_LOG_MODULE_JNDI.equals(processStep.getModuleName()) && processStep.getParameterGroupID().startsWith(SAP_LOG_MODULE_PARAMETER_GROUP_ID_PREFIX)) {
                for (RestrictedGenericProperty parameter : parameterGroup.getParameter()) {
                    // Letter case is ignored only for the parameter name; the value must match
                    // exactly. A null parameter name never matches.
                    if (LOCATION_PARAMETER_NAME.toUpperCase().equals(StringUtils.upperCase(parameter.getName()))
                        && String.format("irtLogStage%d", stage).equals(parameter.getValue())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Known module names plus one extra step. Every name in the PGP lists and the two EDI lists
     * appears both bare and with the localejbs/ prefix, so a contains check on exact strings finds
     * either spelling.
     */
    public static class AdditionalModule {

        /**
         * This name also appears, bare and with its prefix, in EDI_MODULES.
         */
        public static final String TRANSMISSION_NUMBER_MODULE_JNDI = "localejbs/TransmissionNumberModule";
        private static final String TRANSMISSION_NUMBER_MODULE_PARAMETER_GROUP_ID = "TransmissionNumberModule";
        private static final String TRANSMISSION_NUMBER_MODULE_PARAMETER_NAME = "multipleNumbersPerMessage";

        /**
         * A fixed-size list from Arrays.asList, so elements can be replaced with set but not added
         * or removed. Two entries include a query part, ?mode=encrypt, which is part of the string
         * that must match.
         */
        public static final List<String> PGP_ENCRYPTION_MODULES = Arrays.asList(
            "PGPEncryption", "PGPEncryptionModule",
            "localejbs/PGPEncryption", "localejbs/PGPEncryptionModule",
            "Seeburger/PGP?mode=encrypt", "localejbs/Seeburger/PGP?mode=encrypt"
        );

        /**
         * The decryption counterpart, using the same six-spelling pattern with ?mode=decrypt.
         */
        public static final List<String> PGP_DECRYPTION_MODULES = Arrays.asList(
            "PGPDecryption", "PGPDecryptionModule",
            "localejbs/PGPDecryption", "localejbs/PGPDecryptionModule",
            "Seeburger/PGP?mode=decrypt", "localejbs/Seeburger/PGP?mode=decrypt"
        );

        /**
         * Sixteen names: eight converter and transmission modules, each bare and with localejbs/.
         */
        public static final List<String> EDI_MODULES = Arrays.asList(
            "TransmissionNumberModule", "X12ConverterModule", "EdifactConverterModule", "GenericConverterModule", "OdetteConverterModule", "PlainConverterModule",
            "TradacomsConverterModule", "VdaConverterModule",
            "localejbs/TransmissionNumberModule", "localejbs/X12ConverterModule", "localejbs/EdifactConverterModule", "localejbs/GenericConverterModule",
            "localejbs/OdetteConverterModule", "localejbs/PlainConverterModule", "localejbs/TradacomsConverterModule", "localejbs/VdaConverterModule"
        );

        /**
         * A separate list; none of these four names appears in EDI_MODULES.
         */
        public static final List<String> EDI_MODULES_WHICH_DONT_MODIFY_PAYLOADS = Arrays.asList(
            "ArchiverModuleBean", "EDISearchParametersModule", "localejbs/ArchiverModuleBean", "localejbs/EDISearchParametersModule"
        );

        /**
         * Bridge module names carry no localejbs/ prefix and have no prefixed twin, unlike the
         * lists above. There are two for the async-sync bridge and three for the sync-async
         * bridge.
         */
        public static final String ASYNC_SYNC_BRIDGE_REQUEST_RESPONSE_BEAN_MODULE = "AF_Modules/RequestResponseBean";
        public static final String ASYNC_SYNC_BRIDGE_RESPONSE_ONE_WAY_BEAN_MODULE = "AF_Modules/ResponseOnewayBean";

        public static final String SYNC_ASYNC_BRIDGE_REQUEST_ONE_WAY_BEAN_MODULE = "AF_Modules/RequestOnewayBean";
        public static final String SYNC_ASYNC_BRIDGE_WAIT_RESPONSE_BEAN_MODULE = "AF_Modules/WaitResponseBean";
        public static final String SYNC_ASYNC_BRIDGE_NOTIFY_RESPONSE_BEAN_MODULE = "AF_Modules/NotifyResponseBean";

        /**
         * Step for the transmission number bean. It pairs with
         * getTransmissionNumberModuleParameterGroup through the group ID TransmissionNumberModule.
         */
        public static ProcessStep getTransmissionNumberModule() {
            return ProcessStep.builder()
                .moduleName(TRANSMISSION_NUMBER_MODULE_JNDI)
                .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN)
                .parameterGroupID(TRANSMISSION_NUMBER_MODULE_PARAMETER_GROUP_ID)
                .build();
        }

        /**
         * One parameter, multipleNumbersPerMessage=true, held in an ArrayList so callers can
         * append more.
         */
        public static ParameterGroup getTransmissionNumberModuleParameterGroup() {
            return ParameterGroup.builder()
                .parameterGroupID(TRANSMISSION_NUMBER_MODULE_PARAMETER_GROUP_ID)
                .parameter(new ArrayList<>(Collections.singletonList(
                    RestrictedGenericProperty.builder()
                        .name(TRANSMISSION_NUMBER_MODULE_PARAMETER_NAME)
                        .value("true").build()
                )))
                .build();
        }
    }

    /**
     * Adapter type names, and in DEFAULT_MODULES the module chains held for each type.
     */
    public static class DefaultAdapters {
        /**
         * Map keys are compared with equals, so case matters: IDoc_AAE and IDOC_AAE would be
         * different keys.
         */
        public static final String AS2 = "AS2";
        public static final String BC = "BC";
        public static final String CIDX = "CIDX";
        public static final String EDI_SEPARATOR = "EDISeparator";
        public static final String FILE = "File";
        public static final String DISPATCHER = "Dispatcher";
        public static final String HTTP_AAE = "HTTP_AAE";
        public static final String IDOC_AAE = "IDoc_AAE";
        public static final String JDBC = "JDBC";
        public static final String JMS = "JMS";
        public static final String MAIL = "Mail";
        public static final String MARKETPLACE = "Marketplace";
        public static final String OFTP = "OFTP";
        public static final String SFTP = "SFTP";
        public static final String REST = "REST";
        public static final String RFC = "RFC";
        public static final String RNIF = "RNIF";
        public static final String RNIF11 = "RNIF11";
        public static final String SOAP = "SOAP";
        public static final String WS_AAE = "WS_AAE";
        public static final String X400 = "X400";

        /**
         * Key under which DEFAULT_MODULES holds its generic chains, alongside the per-adapter
         * keys.
         */
        public static final String DEFAULT = "DEFAULT";

        /**
         * Each value is a pair. The left list holds alternative chains tagged with stages 1 and 4;
         * the right list holds alternatives tagged with stages 2 and 3. Each inner list is one
         * ordered chain. The map is final but its contents are not, so a put anywhere changes it
         * for every user. LinkedHashMap keeps the insertion order of the static block.
         */
        public static final Map<String, Pair<List<List<Module>>, List<List<Module>>>> DEFAULT_MODULES = new LinkedHashMap<>();

        static {
            // DEFAULT: each left alternative is a single CallSapAdapter module, bare or with
            // localejbs/, tagged FIRST_STAGE_BEFORE and FOURTH_STAGE_AFTER. The right side accepts
            // CallSapAdapter or ModuleProcessorExitBean, each in both spellings, tagged
            // SECOND_STAGE_BEFORE and THIRD_STAGE_AFTER.
            DEFAULT_MODULES.put(DEFAULT, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // AS2 shares the left side of DEFAULT, but its right side lists only
            // ModuleProcessorExitBean and not CallSapAdapter.
            DEFAULT_MODULES.put(AS2, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // Each BC chain has three modules: the converter bean tagged FIRST_STAGE_AFTER, the
            // untagged sender bean, then the converter bean again tagged FOURTH_STAGE_BEFORE. A
            // tag therefore belongs to a chain position, not to a name. The right side has the
            // same shape with SECOND_STAGE_BEFORE and THIRD_STAGE_AFTER.
            DEFAULT_MODULES.put(BC, new ImmutablePair<>(
                Arrays.asList(
                    Arrays.asList(
                        Module.create("BcAdapterModuleConverterBean", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("BcAdapterModuleSenderBean"),
                        Module.create("BcAdapterModuleConverterBean", IRTModulePosition.FOURTH_STAGE_BEFORE)
                    ),
                    Arrays.asList(
                        Module.create("localejbs/BcAdapterModuleConverterBean", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("localejbs/BcAdapterModuleSenderBean"),
                        Module.create("localejbs/BcAdapterModuleConverterBean", IRTModulePosition.FOURTH_STAGE_BEFORE)
                    )
                ),
                Arrays.asList(
                    Arrays.asList(
                        Module.create("BcAdapterModuleConverterBean", IRTModulePosition.SECOND_STAGE_BEFORE),
                        Module.create("BcAdapterModuleSenderBean"),
                        Module.create("BcAdapterModuleConverterBean", IRTModulePosition.THIRD_STAGE_AFTER)
                    ),
                    Arrays.asList(
                        Module.create("localejbs/BcAdapterModuleConverterBean", IRTModulePosition.SECOND_STAGE_BEFORE),
                        Module.create("localejbs/BcAdapterModuleSenderBean"),
                        Module.create("localejbs/BcAdapterModuleConverterBean", IRTModulePosition.THIRD_STAGE_AFTER)
                    )
                )
            ));
            // CIDX uses its listener module on both sides, bare and prefixed.
            DEFAULT_MODULES.put(CIDX, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CIDXModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CIDXModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("CIDXModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CIDXModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // EDISeparator has the same chains as AS2.
            DEFAULT_MODULES.put(EDI_SEPARATOR, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // The HTTP_AAE right side has a single alternative: the full HTTP adapter bean path,
            // with no localejbs/ spelling.
            DEFAULT_MODULES.put(HTTP_AAE, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Collections.singletonList(
                    Collections.singletonList(
                        Module.create("sap.com/com.sap.aii.adapter.http/HttpAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)
                    )
                )
            ));
            // The IDoc_AAE right side uses the outbound IDoc bean in both spellings.
            DEFAULT_MODULES.put(IDOC_AAE, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("IDocOutboundModuleBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/IDocOutboundModuleBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // Each JMS left chain has three modules, the first untagged, with the stage 4 tag on
            // CallSapAdapter at the end. The two alternatives differ only in that last name. The
            // right side is one two-module chain, SECOND_STAGE_BEFORE on the first module and
            // THIRD_STAGE_AFTER on the second.
            DEFAULT_MODULES.put(JMS, new ImmutablePair<>(
                Arrays.asList(
                    Arrays.asList(
                        Module.create("SAP XI JMS Adapter/ConvertJMSMessageToBinary"),
                        Module.create("SAP XI JMS Adapter/ConvertBinaryToXMBMessage", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("CallSapAdapter", IRTModulePosition.FOURTH_STAGE_AFTER)
                    ),
                    Arrays.asList(
                        Module.create("SAP XI JMS Adapter/ConvertJMSMessageToBinary"),
                        Module.create("SAP XI JMS Adapter/ConvertBinaryToXMBMessage", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("localejbs/CallSapAdapter", IRTModulePosition.FOURTH_STAGE_AFTER)
                    )
                ),
                Collections.singletonList(
                    Arrays.asList(
                        Module.create("SAP XI JMS Adapter/ConvertMessageToBinary", IRTModulePosition.SECOND_STAGE_BEFORE),
                        Module.create("SAP XI JMS Adapter/SendBinarytoXIJMSService", IRTModulePosition.THIRD_STAGE_AFTER)
                    )
                )
            ));
            // Mail uses the same bean on both sides; the prefixed spelling puts localejbs/ in
            // front of the full bean path.
            DEFAULT_MODULES.put(MAIL, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.adapter.mail.app/XIMailAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.adapter.mail.app/XIMailAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.adapter.mail.app/XIMailAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.adapter.mail.app/XIMailAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // Marketplace uses the same bean on both sides, in two spellings each.
            DEFAULT_MODULES.put(MARKETPLACE, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("MarketPlaceAdapterBeanModule", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/MarketPlaceAdapterBeanModule", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("MarketPlaceAdapterBeanModule", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/MarketPlaceAdapterBeanModule", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // OFTP has the same chains as AS2.
            DEFAULT_MODULES.put(OFTP, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // SFTP has the same chains as AS2.
            DEFAULT_MODULES.put(SFTP, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // The REST left side has four one-module alternatives: CallSapAdapter or the REST
            // adapter bean, each bare or prefixed. The right side accepts only the REST adapter
            // bean.
            DEFAULT_MODULES.put(REST, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.adapter.rest.app/RESTAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.adapter.rest.app/RESTAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.adapter.rest.app/RESTAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.adapter.rest.app/RESTAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // RFC uses RfcAFBean on both sides, bare and prefixed.
            DEFAULT_MODULES.put(RFC, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("RfcAFBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RfcAFBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("RfcAFBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RfcAFBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // The RNIF listener is used on both sides.
            DEFAULT_MODULES.put(RNIF, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("RNIFModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RNIFModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("RNIFModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RNIFModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // RNIF11 is its own key with its own listener, separate from RNIF.
            DEFAULT_MODULES.put(RNIF11, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("RNIF11ModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RNIF11ModuleListener", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("RNIF11ModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/RNIF11ModuleListener", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // SOAP left has six alternatives: two five-module chains, then four one-module ones.
            // Each five-module chain runs HandlerBean, AFAdapterBean (FIRST_STAGE_AFTER),
            // CallSapAdapter, AFAdapterBean (FOURTH_STAGE_BEFORE), HandlerBean, and the two differ
            // only in the CallSapAdapter spelling. The right side's third alternative has three
            // HandlerBean entries between two tagged AFAdapterBean entries. Module equality uses
            // only the name, so these compare equal and a Set would keep one of each.
            DEFAULT_MODULES.put(SOAP, new ImmutablePair<>(
                Arrays.asList(
                    Arrays.asList(
                        Module.create("AF_Adapters/axis/HandlerBean"),
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("CallSapAdapter"),
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.FOURTH_STAGE_BEFORE),
                        Module.create("AF_Adapters/axis/HandlerBean")
                    ),
                    Arrays.asList(
                        Module.create("AF_Adapters/axis/HandlerBean"),
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.FIRST_STAGE_AFTER),
                        Module.create("localejbs/CallSapAdapter"),
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.FOURTH_STAGE_BEFORE),
                        Module.create("AF_Adapters/axis/HandlerBean")
                    ),
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.af.soapadapter/XISOAPAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.af.soapadapter/XISOAPAdapterBean", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.af.soapadapter/XISOAPAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.af.soapadapter/XISOAPAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Arrays.asList(
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE),
                        Module.create("AF_Adapters/axis/HandlerBean"),
                        Module.create("AF_Adapters/axis/HandlerBean"),
                        Module.create("AF_Adapters/axis/HandlerBean"),
                        Module.create("AF_Adapters/axis/AFAdapterBean", IRTModulePosition.THIRD_STAGE_AFTER)
                    )
                )
            ));
            // The WS_AAE right side uses the WS adapter bean in two spellings.
            DEFAULT_MODULES.put(WS_AAE, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("sap.com/com.sap.aii.adapter.ws.app/WSAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/sap.com/com.sap.aii.adapter.ws.app/WSAdapterBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
            // X400 has the same chains as AS2.
            DEFAULT_MODULES.put(X400, new ImmutablePair<>(
                Arrays.asList(
                    Collections.singletonList(Module.create("CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/CallSapAdapter", IRTModulePosition.FIRST_STAGE_BEFORE, IRTModulePosition.FOURTH_STAGE_AFTER))
                ),
                Arrays.asList(
                    Collections.singletonList(Module.create("ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER)),
                    Collections.singletonList(Module.create("localejbs/ModuleProcessorExitBean", IRTModulePosition.SECOND_STAGE_BEFORE, IRTModulePosition.THIRD_STAGE_AFTER))
                )
            ));
        }

        /**
         * Each constant gives a stage number, shared by the BEFORE and AFTER constant of that
         * stage, and a side read from the constant's own name.
         */
        public enum IRTModulePosition {
            FIRST_STAGE_BEFORE("1"),
            FIRST_STAGE_AFTER("1"),
            SECOND_STAGE_BEFORE("2"),
            SECOND_STAGE_AFTER("2"),
            THIRD_STAGE_BEFORE("3"),
            THIRD_STAGE_AFTER("3"),
            FOURTH_STAGE_BEFORE("4"),
            FOURTH_STAGE_AFTER("4");

            /**
             * Stage number as text, 1 to 4, the same strings SaveModule writes as Stage values.
             */
            private String stageNumber;

            IRTModulePosition(String stageNumber) {
                this.stageNumber = stageNumber;
            }

            public String getStageNumber() {
                return stageNumber;
            }

            /**
             * Read from the constant name, so FIRST_STAGE_BEFORE gives true here and false from
             * isAfterPosition. A constant whose name held neither BEFORE nor AFTER would return
             * false from both.
             */
            public boolean isBeforePosition() {
                return this.name().contains("BEFORE");
            }

            public boolean isAfterPosition() {
                return this.name().contains("AFTER");
            }
        }

        /**
         * A module name with the stage tags attached at one place in a default chain. Equality and
         * hash code use only the name. So two entries with the same name but different tags are
         * equal, such as the two BcAdapterModuleConverterBean entries of a BC chain.
         */
        public static class Module {
            private String moduleName;
            /**
             * A HashSet, so tag order is not kept and repeated tags collapse to one. It stays
             * empty for untagged modules.
             */
            private Set<IRTModulePosition> irtModulePositions = new HashSet<>();

            /**
             * With no positions, or an explicit null array, the set stays empty, because
             * ArrayUtils.isNotEmpty is false for both. The name is stored as given, including
             * null.
             */
            public static Module create(String moduleName, IRTModulePosition... irtModulePositions) {
                Module module = new Module();
                module.moduleName = moduleName;
                if (ArrayUtils.isNotEmpty(irtModulePositions)) {
                    Collections.addAll(module.irtModulePositions, irtModulePositions);
                }
                return module;
            }

            /**
             * Returns a new list with one name per module in the same order, so repeated names
             * such as HandlerBean stay repeated. A null element throws NullPointerException.
             */
            public static List<String> extractModuleNames(List<Module> modules) {
                List<String> moduleNames = new ArrayList<>();
                for (Module module : modules) {
                    moduleNames.add(module.getModuleName());
                }
                return moduleNames;
            }

            public String getModuleName() {
                return moduleName;
            }

            /**
             * Returns the live set, not a copy, so adding to it changes the module, including
             * modules held in the static DEFAULT_MODULES.
             */
            public Set<IRTModulePosition> getIrtModulePositions() {
                return irtModulePositions;
            }

            @Override
            public String toString() {
                // Only the name, so printed chains show names without their tags.
                return moduleName;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                // The getClass comparison also rejects subclass instances.
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }

                Module module = (Module) o;

                // Compares only moduleName and ignores positions; EqualsBuilder treats two null
                // names as equal.
                return new EqualsBuilder()
                    .append(moduleName, module.moduleName)
                    .isEquals();
            }

            @Override
            public int hashCode() {
                // Hashes only moduleName, so equal modules get equal hashes. HashCodeBuilder
                // requires odd seeds, which 17 and 37 are.
                return new HashCodeBuilder(17, 37)
                    .append(moduleName)
                    .toHashCode();
            }
        }
    }
}
