/*
 * Turns recorded integration-flow traffic into Groovy test material: a standalone script that
 * replays one stored message through script.groovy, a JSON snapshot of one message, and whole test
 * suites made of before/after JSON pairs plus a generated GroovyScriptsTest class. Suite
 * generation reads the test case's tracked flow model to find Groovy script steps, groups the test
 * case's messages by integer group id, and pairs each message on a Groovy step with the next
 * message of its group as input and expected output. The pairs and the test class go into an
 * in-memory zip under <package>/IntegrationFlow/<flow>/. That zip is either returned for download
 * with a common folder from the classpath, or unpacked into a cloned Git working tree, staged and
 * pushed. For Git, existing test-data files are scanned first, so new file numbers continue after
 * them and the generated class lists old and new files together.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.testgroovygeneration.GroovyTestData;
import com.garravan.irt.common.dto.testgroovygeneration.MessageTestData;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GroovyCallActivity;
import com.garravan.irt.common.model.GroovyTestMethodData;
import com.garravan.irt.common.model.GroovyTestMethodKey;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Keeps no mutable state of its own: every call reads through the injected mappers and services,
 * and the static jsonMapper is configured once in the static block below.
 */
@Service
public class GroovyScriptGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(GroovyScriptGeneratorService.class);
    /**
     * Shared by every call that writes test data JSON; its settings come from the static block, so
     * all written files share one format.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private final TestRunMapper testRunMapper;
    private final TestCaseMapper testCaseMapper;
    private final RecordingRequestMapper recordingRequestMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final AgentMapper agentMapper;
    private final MessageService messageService;
    private final IntegrationObjectService integrationObjectService;
    private final TestRunService testRunService;
    private final TestCaseService testCaseService;
    private final GitIntegrationService gitIntegrationService;
    private final String deploymentType;
    private final String gitRepositoryPath;

    /**
     * Outer layout of the replay script. The first %s is the package segment that buildScript
     * derives from the flow title, the second the driver code from CUSTOM_DATA_TEMPLATE, and the
     * third MESSAGE_IMPL_CLASS. The replayed script can use only the Message, AttachmentWrapper,
     * SoapHeader, Attachment and DataHandler types imported here.
     */
    private static final String WHOLE_SCRIPT_TEMPLATE =
        "package com.garravan.groovy.%s.testing\n" +
        "import com.sap.gateway.ip.core.customdev.util.AttachmentWrapper\n" +
        "import com.sap.gateway.ip.core.customdev.util.Message\n" +
        "import com.sap.gateway.ip.core.customdev.util.SoapHeader\n" +
        "import org.apache.camel.Attachment\n\n" +
        "import javax.activation.DataHandler\n" +
        "%s\n\n" +
        "%s";

    /**
     * In-memory Message implementation for the replay script. Headers, properties, attachments and
     * SOAP headers live in plain maps and a list, and attachments are stored only as DataHandlers.
     * The wrapper and Attachment views are therefore rebuilt from dataHandlerMap on every read and
     * unwrapped back into it on every write.
     */
    private static final String MESSAGE_IMPL_CLASS =
        "class MessageImpl implements Message {\n\n" +
        "    Map<String, Object> headers = new HashMap<>()\n" +
        "    Map<String, Object> properties = new HashMap<>()\n" +
        "    Map<String, DataHandler> dataHandlerMap = new HashMap<>()\n" +
        "    List<SoapHeader> soapHeaders = new ArrayList<>()\n" +
        "    Object body;\n\n\n" +
        "    @Override\n" +
        "    def <T> T getBody(Class<T> aClass) {\n" +
        "        return (T) body\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Object getBody() {\n" +
        "        return body\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setBody(Object o) {\n" +
        "        this.body = o\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Map<String, DataHandler> getAttachments() {\n" +
        "        return dataHandlerMap\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setAttachments(Map<String, DataHandler> map) {\n" +
        "        this.dataHandlerMap = map\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Map<String, Object> getHeaders() {\n" +
        "        return this.headers\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    def <T> T getHeader(String s, Class<T> aClass) {\n" +
        "        return (T) this.headers.get(s)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setHeaders(Map<String, Object> map) {\n" +
        "        this.headers = map\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setHeader(String s, Object o) {\n" +
        "        this.headers.put(s, o)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Map<String, Object> getProperties() {\n" +
        "        return this.properties\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setProperties(Map<String, Object> map) {\n" +
        "        this.properties = map\n" +
        "    }\n\n" +
        "    //TODO\n" +
        "    @Override\n" +
        "    long getBodySize() {\n" +
        "        return 0\n" +
        "    }\n\n" +
        "    //TODO\n" +
        "    @Override\n" +
        "    long getAttachmentsSize() {\n" +
        "        return 0\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void addAttachmentHeader(String s, String s1, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.addHeader(s, s1)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setAttachmentHeader(String s, String s1, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.setHeader(s, s1)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    String getAttachmentHeader(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        return attachmentWrapper.getHeader(s)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void removeAttachmentHeader(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        attachmentWrapper.removeHeader(s)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Map<String, AttachmentWrapper> getAttachmentWrapperObjects() {\n" +
        "        Map<String, AttachmentWrapper> attachmentWrapperMap = new HashMap<>();\n" +
        "        for (Map.Entry<String, DataHandler> entry : this.dataHandlerMap.entrySet()) {\n" +
        "            attachmentWrapperMap.put(entry.getKey(), new AttachmentWrapper(entry.getValue()));\n" +
        "        }\n" +
        "        return attachmentWrapperMap;\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setAttachmentWrapperObjects(Map<String, AttachmentWrapper> map) {\n" +
        "        this.dataHandlerMap = new HashMap<>()\n" +
        "        for (Map.Entry<String, AttachmentWrapper> entry: map.entrySet()) {\n" +
        "            this.dataHandlerMap.put(entry.getKey(), entry.getValue().getDataHandler())\n" +
        "        }\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void addAttachmentObject(String s, AttachmentWrapper attachmentWrapper) {\n" +
        "        this.dataHandlerMap.put(s, attachmentWrapper.getDataHandler())\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void addAttachmentHeader(String s, String s1, Attachment attachment) {\n" +
        "        attachment.addHeader(s, s1)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setAttachmentHeader(String s, String s1, Attachment attachment) {\n" +
        "        attachment.setHeader(s, s1)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    String getAttachmentHeader(String s, Attachment attachment) {\n" +
        "        return attachment.getHeader(s)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void removeAttachmentHeader(String s, Attachment attachment) {\n" +
        "        attachment.removeHeader(s)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Map<String, Attachment> getAttachmentObjects() {\n" +
        "        Map<String, Attachment> attachmentMap = new HashMap<>();\n" +
        "        for (Map.Entry<String, DataHandler> entry : this.dataHandlerMap.entrySet()) {\n" +
        "            attachmentMap.put(entry.getKey(), new AttachmentWrapper(entry.getValue()));\n" +
        "        }\n" +
        "        return attachmentMap;\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setAttachmentObjects(Map<String, Attachment> map) {\n" +
        "        this.dataHandlerMap = new HashMap<>()\n" +
        "        for (Map.Entry<String, Attachment> entry: map.entrySet()) {\n" +
        "            this.dataHandlerMap.put(entry.getKey(), entry.getValue().getDataHandler())\n" +
        "        }\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void addAttachmentObject(String s, Attachment attachment) {\n" +
        "        this.dataHandlerMap.put(s, attachment.getDataHandler())\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    Object getProperty(String propertyName) {\n" +
        "        return this.properties.get(propertyName)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setProperty(String propertyName, Object newValue) {\n" +
        "        this.properties.put(propertyName, newValue)\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    List<SoapHeader> getSoapHeaders() {\n" +
        "        return this.soapHeaders\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void setSoapHeaders(List<SoapHeader> soapHeaders) {\n" +
        "        this.soapHeaders = soapHeaders\n" +
        "    }\n\n" +
        "    @Override\n" +
        "    void clearSoapHeaders() {\n" +
        "        this.soapHeaders.clear()\n" +
        "    }\n" +
        "}";

    /**
     * Driver code that parses script.groovy relative to the process working directory and builds a
     * MessageImpl. The three %s slots then receive the body line, all header lines and all
     * property lines, in that order, before processData runs. The body and header texts already
     * end in a line break, and the property block gets its line break from this template.
     */
    private static final String CUSTOM_DATA_TEMPLATE =
        "GroovyShell shell = new GroovyShell()\n" +
            "def script = shell.parse(new File(\"script.groovy\"))\n\n" +
            "Message msg = new MessageImpl()\n" +
            "%s" +
            "%s" +
            "%s\n" +
            "script.processData(msg)";

    /**
     * %s receives the Groovy string expression from formatStringIfNecessary, so the body is set as
     * a String even when that expression spans several concatenated lines.
     */
    private static final String SET_BODY_TEMPLATE =
        "msg.setBody(new String(%s))\n";

    /**
     * The first %s is the header name placed between quotes as it is, the second a Groovy
     * expression from formatStringIfNecessary. A null value arrives as the word null through
     * String.format, which sets the header to null in the script.
     */
    private static final String SET_HEADER_TEMPLATE =
        "msg.setHeader(\"%s\", %s)\n";

    /**
     * Same shape as SET_HEADER_TEMPLATE, but for exchange properties, which buildScript routes
     * here by property type.
     */
    private static final String SET_PROPERTY_TEMPLATE =
        "msg.setProperty(\"%s\", %s)\n";

    /**
     * Generated test class. The first %s takes the concatenated test methods and the second a
     * comma-separated list of quoted keys added to the inherited ignored keys. The class only
     * extends AbstractGroovyTest and calls its hooks, so the target project has to provide them.
     */
    private static final String GROOVY_SCRIPTS_TEST_PATTERN =
        "package com.garravan\n\n" +
        "import org.junit.jupiter.params.ParameterizedTest\n" +
        "import org.junit.jupiter.params.provider.ValueSource\n\n" +
        "class GroovyScriptsTest extends AbstractGroovyTest {\n\n" +
        "%s\n" +
        "    @Override\n" +
        "    List<String> getIgnoredKeys() {\n" +
        "        List<String> keys = super.getIgnoredKeys()\n" +
        "        keys.addAll(Arrays.asList(%s))\n" +
        "        return keys\n" +
        "    }\n\n" +
        "}";

    /**
     * One parameterized test per script and method. Slot one holds the quoted test data paths, one
     * per line. Slot two is the method-name suffix, slot three the script name that locates
     * src/main/resources/script/<name>.groovy, and slot four the method name handed to
     * basicGroovyScriptTest. Each listed JSON file becomes one test invocation.
     */
    private static final String GROOVY_SCRIPT_TEST_PATTERN =
        "    @ParameterizedTest\n" +
        "    @ValueSource(strings = [\n" +
        "            %s\n" +
        "    ])\n" +
        "    void test_%s(String testDataFile) {\n" +
        "        String groovyScriptPath = \"src/main/resources/script/%s.groovy\"\n" +
        "        basicGroovyScriptTest(groovyScriptPath, testDataFile, \"%s\", getIgnoredKeysPrefixes(), getIgnoredKeys())\n" +
        "    }";

    static {
        // Allows JSON with fields these DTOs lack to be read without failing.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Allows DTOs that expose no properties to be serialised instead of throwing.
        jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // NON_EMPTY leaves out null values and empty maps or strings, so a message without headers
        // writes no headers key at all.
        jsonMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Indented output keeps the JSON test files readable and diffable once they are committed
        // to a repository.
        jsonMapper.enable(SerializationFeature.INDENT_OUTPUT);
    }

    /**
     * Constructor injection only. irt.git-integration.repository-path falls back to an empty
     * string when the property is absent, while irt.deployment-type has no default and must be
     * configured.
     */
    public GroovyScriptGeneratorService(
        TestRunMapper testRunMapper,
        TestCaseMapper testCaseMapper,
        RecordingRequestMapper recordingRequestMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        MessageService messageService,
        IntegrationObjectService integrationObjectService,
        TestRunService testRunService,
        TestCaseService testCaseService,
        GitIntegrationService gitIntegrationService,
        @Value("${irt.deployment-type}") String deploymentType,
        @Value("${irt.git-integration.repository-path:}") String gitRepositoryPath
    ) {
        this.testRunMapper = testRunMapper;
        this.testCaseMapper = testCaseMapper;
        this.recordingRequestMapper = recordingRequestMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.messageService = messageService;
        this.integrationObjectService = integrationObjectService;
        this.testRunService = testRunService;
        this.testCaseService = testCaseService;
        this.gitIntegrationService = gitIntegrationService;
        this.deploymentType = deploymentType;
        this.gitRepositoryPath = gitRepositoryPath;
    }

    /**
     * Builds the replay script for a stored message. The flow title becomes the package segment,
     * the decompressed payload the body, and trace headers and exchange properties the set calls.
     */
    public String buildScriptForMessage(String messageId) throws IOException {
        log.debug("#buildScriptForMessage(String messageId: {}", messageId);

        // Loads the message together with its payload entry; an unknown id ends in
        // ApplicationException rather than a script built from null.
        Message message = messageService.getWithPayloadById(messageId);
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %s", messageId));
        }

        String iFlowName = getIFlowNameForMessage(message);

        BlobStoreEntry payloadEntry = message.getPayloadEntry();
        // The stored payload is compressed, so it is decompressed before being decoded as UTF-8
        // text.
        payloadEntry.decompress();
        String payloadString = new String(payloadEntry.getPayload(), StandardCharsets.UTF_8);

        // Must run before getTraceMessageProperties is read, since buildScript iterates that list
        // and does not parse anything itself.
        message.parseTraceMessageProperties();
        List<RunStepProperty> runStepProperties = message.getTraceMessageProperties();

        return buildScript(iFlowName, payloadString, runStepProperties);
    }

    /**
     * Same steps as buildScriptForMessage, but the flow title is resolved through the owning test
     * run's test object instead of a test case or recording request.
     */
    public String buildScriptForTestRunResult(String testRunResultId) throws IOException {
        TestRunResult testRunResult = testRunService.getTestRunResultWithPayloadById(testRunResultId);
        if (testRunResult == null) {
            throw new ApplicationException(String.format("Cannot find test run result with id %s", testRunResultId));
        }

        String iFlowName = getIFlowNameForTestRunResult(testRunResult);

        BlobStoreEntry payloadEntry = testRunResult.getPayloadEntry();
        payloadEntry.decompress();
        String payloadString = new String(payloadEntry.getPayload(), StandardCharsets.UTF_8);

        testRunResult.parseTraceMessageProperties();
        List<RunStepProperty> runStepProperties = testRunResult.getTraceMessageProperties();

        return buildScript(iFlowName, payloadString, runStepProperties);
    }

    /**
     * Serialises one message into the MessageTestData JSON shape used in test files and returns it
     * as UTF-8 bytes. The owning test case's agent object must have an HCP object data id;
     * otherwise ApplicationException is thrown before any payload is loaded.
     */
    public byte[] buildTestDataForMessage(Message message) throws IOException {
        TestCase testCase = testCaseService.getTestCaseWithoutMessages(message.getTestCaseId(), message.getOrganizationId(), false);
        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Building test data for messages is only possible for CPI objects");
        }
        // Runs before buildMessageTestData, which iterates getTraceMessageProperties and loads the
        // body separately by payload id.
        message.parseMessageProperties();
        MessageTestData messageTestData = buildMessageTestData(message);
        return jsonMapper.writeValueAsString(messageTestData).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Download variant of suite generation. It builds the zip for every message of the test case,
     * adds the common folder, and has no existing test data to continue numbering from.
     */
    public byte[] generateGroovyScriptsTestData(String testCaseId) throws Exception {
        log.debug("#generateGroovyScriptsTestData(String testCaseId): {}", testCaseId);

        // This first lookup only supplies the organization id that the service call below
        // requires.
        TestCase testCase = testCaseMapper.getById(testCaseId);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find test case by id %s", testCaseId));
        }

        String organizationId = testCase.getOrganizationId();
        testCase = testCaseService.getTestCaseWithoutMessages(testCaseId, organizationId, false);

        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Generating groovy scripts test data is only possible for CPI objects");
        }

        // Order of the steps that follow: the flow model gives Groovy call activities keyed by
        // step id, messages are grouped by integer group id, ignored property keys come from
        // linked test objects, and finally the zip is rooted at <package>/IntegrationFlow/<flow>.
        TrackedObject trackedObject = getIFlowByTechnicalName(testCase, agentObject, organizationId);
        Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity = buildGroovyCallActivityMap(trackedObject);
        Map<Integer, List<Message>> intGroupIdToMessages = buildIntGroupIdToMessagesMap(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = buildMessagePropertiesIgnoreSet(testCaseId, organizationId);
        String iflowFolder = getIFlowFolder(trackedObject.getSwcName(), trackedObject.getName());
        // A null test data map makes numbering start at test-data-1.json for each script and
        // method; true adds the classpath common folder.
        return buildZipArchiveWithTestData(callActivityIdToGroovyCallActivity, null, intGroupIdToMessages, messagePropertiesIgnoreSet, iflowFolder, true);
    }

    /**
     * Git variant. It clones or pulls the agent's repository, generates test data that continues
     * the numbering of files already there, unpacks it into the working tree, stages the flow's
     * src/test folder and pushes.
     */
    public void uploadGroovyScriptTestDataToGitRepository(String testCaseId, String organizationId) throws Exception {
        TestCase testCase = testCaseService.getTestCaseWithoutMessages(testCaseId, organizationId, false);
        if (testCase == null) {
            throw new ApplicationException(String.format("Cannot find Test Case by id %s", testCaseId));
        }

        IntegrationObject agentObject = testCase.getAgentObject();
        if (agentObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Generating groovy scripts test data is only possible for CPI objects");
        }

        // Git integration is a per-agent switch in the agent's additional data; when it is off,
        // nothing is cloned or written.
        Agent agent = agentMapper.getById(agentObject.getAgentId());
        if (!agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
            throw new ApplicationException(String.format("Git integration is not enabled for Agent %s", agent.getSystemId()));
        }

        // cloneOrPullRepository runs before the scan of existing test files below, so the scan
        // reads the working tree that this call leaves behind.
        Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);
        Git git = gitIntegrationService.cloneOrPullRepository(repoDirectoryPath, agent.getDeserializedAdditionalData());
        TrackedObject trackedObject = getIFlowByTechnicalName(testCase, agentObject, organizationId);
        Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity = buildGroovyCallActivityMap(trackedObject);

        Map<Integer, List<Message>> intGroupIdToMessages = buildIntGroupIdToMessagesMap(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = buildMessagePropertiesIgnoreSet(testCaseId, organizationId);

        // Extracts the trailing number from file names used for numbering; for example,
        // test-data-7.json gives 7.
        Pattern pattern = Pattern.compile(".*-(\\d+).json");
        String iflowFolderPathString = getIFlowFolder(trackedObject.getSwcName(), trackedObject.getName());
        Path testFilesPath = Paths.get(String.format(
            "%s/src/test/resources/test-data-files",
            repoDirectoryPath.resolve(iflowFolderPathString)
        ));

        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap = collectExistingTestDataInformation(pattern, testFilesPath);

        // The existing entries are passed in and changed in place, so new paths are appended to
        // the old ones and indexes continue from each maximum; false keeps the common folder out
        // of the repository.
        byte[] archive = buildZipArchiveWithTestData(
            callActivityIdToGroovyCallActivity, groovyTestDataMap, intGroupIdToMessages,
            messagePropertiesIgnoreSet, iflowFolderPathString, false
        );

        // A relative repository dir keeps the flow folder relative, and unpackAndCommit later
        // resolves it against the work tree. An absolute one yields an absolute flow folder, which
        // unpackAndCommit relativizes.
        Path iFlowFolderPath;
        if (!repoDirectoryPath.isAbsolute()) {
            iFlowFolderPath = Paths.get(iflowFolderPathString);
        } else {
            iFlowFolderPath = Paths.get(String.format("%s/%s", repoDirectoryPath, iflowFolderPathString));
        }

        unpackAndCommit(agent, trackedObject, git, iFlowFolderPath, archive);
    }

    /**
     * Example: package Sales and flow OrderSync give Sales/IntegrationFlow/OrderSync. That folder
     * prefixes every zip entry and the repository paths.
     */
    private String getIFlowFolder(String packageName, String iFlowName) {
        return String.format("%s/IntegrationFlow/%s", packageName, iFlowName);
    }

    /**
     * Assembles the replay script. Only trace headers and exchange properties become set calls;
     * properties of any other type are skipped.
     */
    private String buildScript(String iflowName, String body, List<RunStepProperty> runStepProperties) {
        // The body becomes a quoted Groovy string expression, with one concatenated literal per
        // source line.
        StringBuilder formattedBody = formatStringIfNecessary(body);
        String setBodyString = String.format(GroovyScriptGeneratorService.SET_BODY_TEMPLATE, formattedBody.toString());

        StringBuilder setHeaderStringBuilder = new StringBuilder();
        StringBuilder setPropertyStringBuilder = new StringBuilder();
        for (RunStepProperty runStepProperty : runStepProperties) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType())) {
                setHeaderStringBuilder.append(String.format(GroovyScriptGeneratorService.SET_HEADER_TEMPLATE, runStepProperty.getName(),
                    formatStringIfNecessary(runStepProperty.getValue())
                ));
            } else if (PropertyType.TRACE_MESSAGE_EXCHANGE.equals(runStepProperty.getPropertyType())) {
                setPropertyStringBuilder.append(String.format(GroovyScriptGeneratorService.SET_PROPERTY_TEMPLATE, runStepProperty.getName(),
                    formatStringIfNecessary(runStepProperty.getValue())
                ));
            }
        }

        String setCustomData = String.format(GroovyScriptGeneratorService.CUSTOM_DATA_TEMPLATE, setBodyString,
            setHeaderStringBuilder.toString(), setPropertyStringBuilder.toString()
        );

        // Builds the package segment from the flow title: everything except ASCII letters is
        // removed, the rest is lowercased and then cut to 20 characters. Example: Order-Sync_2
        // Test becomes ordersynctest.
        String iFlowName20Symbols = iflowName.replaceAll("[^a-zA-Z]+", "").toLowerCase();
        if (iFlowName20Symbols.length() > 20) {
            iFlowName20Symbols = iFlowName20Symbols.substring(0, 20);
        }
        return String.format(GroovyScriptGeneratorService.WHOLE_SCRIPT_TEMPLATE, iFlowName20Symbols,
            setCustomData, GroovyScriptGeneratorService.MESSAGE_IMPL_CLASS
        );
    }

    /**
     * Messages created under a test case take the agent object from that test case. Any other
     * message is looked up through its recording request, whose agent object id is used instead.
     */
    private String getIFlowNameForMessage(Message message) {
        String integrationObjectId;
        if (message.getTestCaseId() != null) {
            TestCase testCase = testCaseMapper.getById(message.getTestCaseId());
            integrationObjectId = testCase.getAgentObjectId();
        } else {
            RecordingRequest recordingRequest = recordingRequestMapper.getById(message.getRecordingRequestId());
            integrationObjectId = recordingRequest.getAgentObjectId();
        }

        // The integration object is loaded within the message's organization, and its title
        // becomes the flow name.
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(integrationObjectId, message.getOrganizationId(), false);
        return this.getIFlowNameForIntegrationObject(integrationObject);
    }

    /**
     * The flow is found through the test run that produced the result, using that run's test
     * object and organization.
     */
    private String getIFlowNameForTestRunResult(TestRunResult testRunResult) {
        TestRun testRun = testRunMapper.getById(testRunResult.getTestRunId());
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId(), false);
        return this.getIFlowNameForIntegrationObject(integrationObject);
    }

    /**
     * Only objects with an HCP object data id carry the flow data whose title names the flow; all
     * others are refused with ApplicationException.
     */
    private String getIFlowNameForIntegrationObject(IntegrationObject integrationObject) {
        if (integrationObject.getHcpObjectDataId() == null) {
            throw new ApplicationException("Groovy script can be built only for CPI objects");
        }
        return integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getTitle();
    }

    /**
     * Turns text into a Groovy expression of double-quoted literals joined by +, one literal per
     * line. Every line except the last keeps its line break as a backslash-n escape. Example: a,
     * CRLF, b becomes "a\n" + followed by a line break and "b". Backslashes are doubled first so
     * the later escapes are not doubled again, and $ is escaped so Groovy does not read it as
     * GString interpolation. Null input returns null.
     */
    private StringBuilder formatStringIfNecessary(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Both CRLF and LF line breaks split lines. Embedded backslashes, double quotes and $
        // are escaped.
        for (String line : string.split("\\r?\\n")) {
            // String.split drops trailing empty pieces, so line breaks at the very end of the text
            // add no literal, while empty text still gives a single empty literal.
            stringBuilder.append(String.format("\"%s\\n\" + \n", line.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")));
        }
        // drop the trailing "\n" escape and " + " concatenation after the last line
        int lastIndexOfSlashSlashN = stringBuilder.lastIndexOf("\\n");
        // Searching from the end always finds the escape appended after the last line, never one
        // inside that line's content, because the appended one comes later; 2 is the length of
        // that escape.
        stringBuilder.replace(lastIndexOfSlashSlashN, lastIndexOfSlashSlashN + 2, "");
        // Likewise the final " + " and line break are removed; 4 is the length of that suffix.
        int lastIndexOfLineEnding = stringBuilder.lastIndexOf(" + \n");
        stringBuilder.replace(lastIndexOfLineEnding, lastIndexOfLineEnding + 4, "");
        return stringBuilder;
    }

    /**
     * Builds one MessageTestData. Headers go to headers, and every other property type, exchange
     * or not, goes to properties. The body is read through the message's payload id, decompressed
     * and decoded as UTF-8.
     */
    private MessageTestData buildMessageTestData(Message message) throws IOException {
        MessageTestData messageTestData = new MessageTestData();
        for (RunStepProperty runStepProperty : message.getTraceMessageProperties()) {
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType())) {
                messageTestData.getHeaders().put(runStepProperty.getName(), runStepProperty.getValue());
            } else {
                messageTestData.getProperties().put(runStepProperty.getName(), runStepProperty.getValue());
            }
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getById(message.getPayloadId());
        blobStoreEntry.decompress();
        messageTestData.setBody(new String(blobStoreEntry.getPayload(), StandardCharsets.UTF_8));

        return messageTestData;
    }

    /**
     * Finds the tracked flow that the test case points at. The technical name comes from the agent
     * object's data, or is empty when there is none. The search is limited to the test case's
     * agent, to non-deleted objects and to setIsLastObjects(true).
     */
    private TrackedObject getIFlowByTechnicalName(TestCase testCase, IntegrationObject agentObject, String organizationId) {
        CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getObjectData() != null
            ? (CpiIntegrationObjectData) agentObject.getObjectData() : null;
        String technicalName = cpiIntegrationObjectData != null ?
            cpiIntegrationObjectData.getTechnicalName() : "";
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(testCase.getDeserializedAdditionalData().getAgentId());
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(technicalName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        // Exactly one match is required; zero matches and several matches both raise
        // ApplicationException with the technical name.
        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(String.format("Cannot find tracked object with name %s", technicalName));
        } else if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(String.format("More than one tracked object with name %s were found", technicalName));
        } else {
            return trackedObjects.get(0);
        }
    }

    /**
     * The tracked object's stored payload is the flow model. After decompression, the parser lists
     * its Groovy script call activities, which are keyed by id so that buildZipArchiveWithTestData
     * can look up a message's model step id directly.
     */
    private Map<String, GroovyCallActivity> buildGroovyCallActivityMap(TrackedObject trackedObject) throws Exception {
        BlobStoreEntry blobStoreEntry = blobStoreEntryMapper.getById(trackedObject.getPayloadId());
        blobStoreEntry.decompress();

        List<GroovyCallActivity> groovyScriptCallActivities = IFlowModelParser.getGroovyScriptCallActivityIds(blobStoreEntry.getPayload());

        return Utils.buildIdToObjectMap(groovyScriptCallActivities, GroovyCallActivity::getId);
    }

    /**
     * Loads all messages of the test case, parses each one's properties, sorts the whole list by
     * child count ascending, and then groups it by integer group id. buildZipArchiveWithTestData
     * treats neighbours within a group as one step's input and the following step's output, so
     * this order decides the pairs.
     */
    private Map<Integer, List<Message>> buildIntGroupIdToMessagesMap(String testCaseId, String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageService.searchByCriteria(messageSearchCriteria);
        messages.forEach(Message::parseMessageProperties);
        // Example: a group holding messages with child counts 0, 1 and 2 later yields the pairs
        // (0,1) and (1,2).
        messages.sort(Comparator.comparing(message -> message.getDeserializedAdditionalData().getChildCount()));

        return Utils.buildMultiValueMapFromList(messages, Message::getGroupIdInt, Message::getSelf);
    }

    /**
     * Union of the ignore expressions of every linked test object that has a test configuration.
     * The set removes duplicates, and its entries end up quoted in getIgnoredKeys of the generated
     * test class.
     */
    private Set<String> buildMessagePropertiesIgnoreSet(String testCaseId, String organizationId) {
        List<IntegrationObject> linkedTestObjects = testCaseService.getLinkedTestObjects(testCaseId, organizationId);
        Set<String> messagePropertiesIgnoreSet = new HashSet<>();
        linkedTestObjects.forEach(linkedTestObject -> {
            if (linkedTestObject.getTestConfiguration() != null) {
                messagePropertiesIgnoreSet.addAll(linkedTestObject.getTestConfiguration().parseMessagePropertiesIgnoreExpressions());
            }
        });
        return messagePropertiesIgnoreSet;
    }

    /**
     * Rebuilds numbering state from files already in the repository. For each <script>/<method>
     * folder under testFilesPath, it records every file's repository-relative path and the highest
     * number the pattern matches. A missing or empty folder gives an empty map, so generation then
     * starts at 1.
     */
    private Map<GroovyTestMethodKey, GroovyTestMethodData> collectExistingTestDataInformation(Pattern pattern, Path testFilesPath) {
        Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap = new HashMap<>();
        // listFiles returns null when the path is absent or is not a directory, and that case is
        // treated like an empty folder.
        File[] subdirectories = testFilesPath.toFile().listFiles();
        if (subdirectories == null || subdirectories.length == 0) {
            return groovyTestDataMap;
        }
        for (File scriptSubdirectory : subdirectories) {
            if (!scriptSubdirectory.isDirectory()) continue;

            File[] methodSubdirectories = scriptSubdirectory.listFiles();
            if (methodSubdirectories == null || methodSubdirectories.length == 0) continue;

            for (File methodSubdirectory : methodSubdirectories) {
                File[] testDataJsonFiles = methodSubdirectory.listFiles();
                if (testDataJsonFiles == null || testDataJsonFiles.length == 0) continue;

                // Ordered by modification time, so older files stay first in the generated
                // ValueSource list.
                List<File> testDataJsonFilesList = new ArrayList<>(Arrays.asList(testDataJsonFiles));
                testDataJsonFilesList.sort(Comparator.comparing(File::lastModified));

                List<String> testDataJsonFullNames = new ArrayList<>();
                List<Integer> testFileIndexes = new ArrayList<>();
                for (File testDataJsonFile : testDataJsonFilesList) {
                    String testDataJsonFileName = testDataJsonFile.getName();
                    // Every file is listed whether its name matches or not; only matching names
                    // add to the maximum index.
                    testDataJsonFullNames.add(
                            String.format("src/test/resources/test-data-files/%s/%s/%s",
                                    scriptSubdirectory.getName(),
                                    methodSubdirectory.getName(),
                                    testDataJsonFileName
                            )
                    );

                    Matcher matcher = pattern.matcher(testDataJsonFileName);
                    if (!matcher.matches()) continue;

                    try {
                        // \d+ guarantees digits, so parsing fails only for numbers beyond the int
                        // range. Such files are still listed but do not count toward the maximum.
                        testFileIndexes.add(Integer.parseInt(matcher.group(1)));
                    }
                    catch (NumberFormatException ex) {
                        log.warn("Cannot parse string to number: ", ex);
                    }
                }

                GroovyTestMethodData groovyTestMethodData = new GroovyTestMethodData();
                groovyTestMethodData.setTestDataFilePaths(testDataJsonFullNames);
                // Example: test-data-1.json and test-data-4.json give a maximum of 4, so the next
                // generated file for this script and method is test-data-5.json.
                if (!testFileIndexes.isEmpty()) {
                    groovyTestMethodData.setMaxFileIndex(Collections.max(testFileIndexes));
                }

                // Keyed by the folder names, which buildZipArchiveWithTestData builds again from
                // script and method names, so existing and new entries for the same step merge.
                GroovyTestMethodKey groovyTestMethodKey = new GroovyTestMethodKey(scriptSubdirectory.getName(), methodSubdirectory.getName());
                groovyTestDataMap.put(groovyTestMethodKey, groovyTestMethodData);
            }
        }
        return groovyTestDataMap;
    }

    /**
     * Failures while unpacking, staging or pushing are logged and passed on to the caller. The
     * temporary archive is always deleted.
     */
    private void unpackAndCommit(Agent agent, TrackedObject trackedObject, Git git, Path iFlowFolderPath, byte[] archive) throws IOException, GitAPIException {
        // ZipUtil.unpack is given a File here, so the archive bytes are first written to a
        // temporary file.
        Path pathToArchive = Files.createTempFile("testFilesArchive", ".zip");
        File archiveFile = pathToArchive.toFile();
        Path repositoryPath = null;
        try {
            // Assigned inside try so that the log line below can show whether the failure came
            // before the work tree was known.
            repositoryPath = git.getRepository().getWorkTree().toPath();
            FileUtils.writeByteArrayToFile(archiveFile, archive);

            // Entries are written relative to the work tree root, and every entry name starts with
            // the flow folder, so files land under <package>/IntegrationFlow/<flow>/.
            ZipUtil.unpack(archiveFile, repositoryPath.toFile());

            // addFilepattern needs a path relative to the work tree, and both branches produce
            // one. A relative flow folder is resolved and checked; an absolute one is relativized
            // and given the src/test/ suffix.
            String relativePathToTestFolder;
            if (!iFlowFolderPath.isAbsolute()) {
                relativePathToTestFolder = this.createRelativePathToTestFolder(iFlowFolderPath, repositoryPath);
            } else {
                relativePathToTestFolder = repositoryPath.relativize(iFlowFolderPath) + "/src/test/";
            }
            // Git patterns use forward slashes, so backslash separators from Path.toString are
            // converted. Only files under the flow's src/test are staged.
            git.add().addFilepattern(relativePathToTestFolder.replace("\\", "/")).call();

            gitIntegrationService.commitAndPush(git, agent, String.format("Groovy script tests were updated for %s iflow", trackedObject.getName()));
        }
        catch (Exception ex) {
            log.error(String.format(
                    "Couldn't commit groovy script test data to the repository. Repository path: '%s', iflowFolderPath: '%s'. Error: %s",
                    repositoryPath == null ? "null" : repositoryPath.toString(),
                    iFlowFolderPath.toString(),
                    ExceptionUtils.getRootCause(ex)
            ), ex);
            // Rethrown unchanged after logging, so callers see the original failure.
            throw ex;
        } finally {
            Files.deleteIfExists(pathToArchive);
        }
    }

    /**
     * Returns the flow's src/test folder relative to the repository root. Example: repository
     * /work/repo and folder pkg/IntegrationFlow/flow give pkg/IntegrationFlow/flow/src/test.
     */
    private String createRelativePathToTestFolder(Path iFlowFolderPath, Path repositoryPath) throws FileNotFoundException {
        if (!iFlowFolderPath.isAbsolute()) {
            // normalize collapses .. segments, so the containment check below works on the real
            // location.
            iFlowFolderPath = repositoryPath.resolve(iFlowFolderPath).normalize();
        }

        // Path.startsWith compares whole name elements, so /work/repo2 does not count as being
        // inside /work/repo.
        if (!iFlowFolderPath.startsWith(repositoryPath)) {
            throw new IllegalArgumentException("iFlowFolderPath must be within the repository path");
        }

        Path testFolderPath = iFlowFolderPath.resolve("src/test").normalize();
        // The folder must exist after unpacking; otherwise FileNotFoundException stops both
        // staging and push.
        if (!Files.exists(testFolderPath)) {
            throw new FileNotFoundException(String.format("The path %s does not exist.", testFolderPath));
        }
        return repositoryPath.relativize(testFolderPath).toString();
    }

    /**
     * Writes one zip entry per input/expected-output pair, then the test class, then the common
     * folder if requested. groovyTestDataMap is updated in place with the new paths and indexes,
     * and the test class is built from all of it. Returns the finished archive as bytes.
     */
    private byte[] buildZipArchiveWithTestData(
            Map<String, GroovyCallActivity> callActivityIdToGroovyCallActivity,
            Map<GroovyTestMethodKey, GroovyTestMethodData> groovyTestDataMap,
            Map<Integer, List<Message>> intGroupIdToMessages,
            Set<String> messagePropertiesIgnoreExceptions,
            String iflowFolder,
            boolean addCommonFolder
    ) throws IOException {
        // A null map means there are no earlier test files, so all numbering starts fresh.
        if (groovyTestDataMap == null) {
            groovyTestDataMap = new HashMap<>();
        }

        byte[] bs;

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ZipOutputStream zipOut = new ZipOutputStream(bos)) {
                for (Map.Entry<Integer, List<Message>> entry : intGroupIdToMessages.entrySet()) {
                    Integer intGroupId = entry.getKey();
                    List<Message> messagesInTheGroup = entry.getValue();

                    // A group with fewer than two messages has no next message to serve as
                    // expected output.
                    if (CollectionUtils.size(messagesInTheGroup) < 2) continue;

                    // The last message has no successor, so the loop stops one short. Each earlier
                    // message on a Groovy step pairs with the message right after it.
                    for (int i = 0; i < messagesInTheGroup.size() - 1; i++) {
                        Message message = messagesInTheGroup.get(i);
                        // Messages whose model step is not a Groovy call activity produce no file,
                        // but they can still serve as the expected output of the message before
                        // them.
                        if (!callActivityIdToGroovyCallActivity.keySet().contains(message.getDeserializedAdditionalData().getModelStepId())) {
                            continue;
                        }
                        GroovyCallActivity groovyCallActivity = callActivityIdToGroovyCallActivity.get(message.getDeserializedAdditionalData().getModelStepId());
                        GroovyTestMethodKey groovyTestMethodKey = new GroovyTestMethodKey(groovyCallActivity.getScriptName(), groovyCallActivity.getMethodName());

                        MessageTestData messageTestData = buildMessageTestData(message);
                        Message nextMessage = messagesInTheGroup.get(i + 1);
                        MessageTestData nextMessageTestData = buildMessageTestData(nextMessage);
                        GroovyTestData groovyTestData = new GroovyTestData(messageTestData, nextMessageTestData);

                        // The first pair for a script and method starts at index 0, so its first
                        // file is test-data-1.json. An entry found in the repository continues
                        // from its maximum instead.
                        groovyTestDataMap.putIfAbsent(groovyTestMethodKey, new GroovyTestMethodData(0, new ArrayList<>()));
                        GroovyTestMethodData groovyTestMethodData = groovyTestDataMap.get(groovyTestMethodKey);
                        // Example: a maximum of 4 gives file number 5 and stores 5, so the next
                        // pair in this run gets 6.
                        Integer fileNumber = groovyTestMethodData.getMaxFileIndex() + 1;
                        groovyTestMethodData.setMaxFileIndex(fileNumber);
                        String testDataFilePath = String.format(
                                "src/test/resources/test-data-files/%s/%s/test-data-%d.json",
                                groovyTestMethodKey.getScriptName(),
                                groovyTestMethodKey.getMethodName(),
                                fileNumber
                        );
                        List<String> testDataFilePaths = groovyTestMethodData.getTestDataFilePaths();
                        testDataFilePaths.add(testDataFilePath);

                        // The zip entry is the flow folder plus the same repository-relative path
                        // that the test class references, so both agree after unpacking.
                        writeToFile(groovyTestData, zipOut, String.format("%s/%s", iflowFolder, testDataFilePath));
                    }
                }

                // Built after all pairs have been written, since it reads the file lists they
                // filled.
                buildTestGroovyClass(messagePropertiesIgnoreExceptions, groovyTestDataMap, iflowFolder, zipOut);

                if (addCommonFolder) {
                    // The first resource returned is taken as the root, and its URI is cut from
                    // every resource URI to give a path under common/. Example: root .../common/
                    // and resource .../common/build.gradle give common/build.gradle.
                    Resource[] resources = gitIntegrationService.loadResources("classpath:git-repository-files/cpi/common/**");
                    if (resources.length > 0) {
                        Resource rootFolderResource = resources[0];
                        String rootFolderResourceUri = rootFolderResource.getURI().toString();
                        for (Resource resource : resources) {
                            String relativePath = String.format("common/%s", resource.getURI().toString().replace(rootFolderResourceUri, ""));
                            try (InputStream resourceStream = resource.getInputStream()) {
                                writeToFile(zipOut, relativePath, IOUtils.toString(resourceStream, "UTF-8"));
                            }
                        }
                    }
                }

                // finish writes the zip's central directory into bos. The streams close only after
                // toByteArray below, so without this call the bytes would be an incomplete
                // archive.
                zipOut.finish();

                bs = bos.toByteArray();
            }
        }

        return bs;
    }

    /**
     * Emits one test method per script and method key, listing all of that key's data files. It
     * then wraps them into GroovyScriptsTest with the ignored keys, as a single zip entry under
     * the flow's src/test/groovy. HashMap and HashSet iteration decide the order of methods and
     * keys.
     */
    private void buildTestGroovyClass(Set<String> messagePropertiesIgnoreExceptions, Map<GroovyTestMethodKey,
            GroovyTestMethodData> groovyTestDataMap, String iflowFolder, ZipOutputStream zipOut) throws IOException {
        StringBuilder testGroovyClassBuilder = new StringBuilder();
        for (Map.Entry<GroovyTestMethodKey, GroovyTestMethodData> entry : groovyTestDataMap.entrySet()) {
            GroovyTestMethodKey groovyTestMethodKey = entry.getKey();
            GroovyTestMethodData groovyTestMethodData = entry.getValue();

            List<String> testDataFilesWrappedIntoQuotes = new ArrayList<>();
            groovyTestMethodData.getTestDataFilePaths().forEach(testDataFilePath -> testDataFilesWrappedIntoQuotes.add(String.format("\"%s\"", testDataFilePath)));

            // A processData method keeps only the script name; any other method is appended.
            // Example: script mapHeaders with processData gives test_mapHeadersGroovy, and with
            // method run gives test_mapHeadersGroovy_run.
            String oneGroovyTest = String.format(
                    GROOVY_SCRIPT_TEST_PATTERN, StringUtils.join(testDataFilesWrappedIntoQuotes, ",\n            "),
                    "processData".equals(groovyTestMethodKey.getMethodName()) ? String.format("%sGroovy", groovyTestMethodKey.getScriptName()) : String.format("%sGroovy_%s", groovyTestMethodKey.getScriptName(), groovyTestMethodKey.getMethodName()),
                    groovyTestMethodKey.getScriptName(), groovyTestMethodKey.getMethodName()
            );
            testGroovyClassBuilder.append(oneGroovyTest).append("\n\n");
        }

        List<String> messagePropertiesIgnoreExceptionsWrappedIntoQuotes = new ArrayList<>();
        messagePropertiesIgnoreExceptions.forEach(messageProperty -> messagePropertiesIgnoreExceptionsWrappedIntoQuotes.add(String.format("\"%s\"", messageProperty)));

        String groovyScriptsTestContent = String.format(
                GROOVY_SCRIPTS_TEST_PATTERN, testGroovyClassBuilder.toString(),
                StringUtils.join(messagePropertiesIgnoreExceptionsWrappedIntoQuotes, ",\n                ")
        );
        writeToFile(zipOut, String.format("%s/src/test/groovy/com/garravan/GroovyScriptsTest.groovy", iflowFolder), groovyScriptsTestContent);
    }

    /**
     * Serialises the pair with the shared jsonMapper settings, so the file is indented and empty
     * parts are left out.
     */
    private void writeToFile(GroovyTestData groovyTestData, ZipOutputStream zipOut, String fileName) throws IOException {
        String messageTestDataString = jsonMapper.writeValueAsString(groovyTestData);
        writeToFile(zipOut, fileName, messageTestDataString);
    }

    /**
     * Each entry is opened, written as UTF-8 bytes and closed before the next entry is started.
     */
    private void writeToFile(ZipOutputStream zipOut, String fileName, String content) throws IOException {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        zipOut.write(content.getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }
}
