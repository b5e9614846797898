/*
 * Supports script work on integration flows. It reads Groovy function signatures from source text,
 * runs Groovy scripts and XSLT mappings, writes edited scripts back into IFlow resources, and
 * builds test inputs, expected outputs and comparisons from recorded messages or saved script test
 * cases. A remote run resolves the agent, makes sure the Rapid Runtime package exists, and creates
 * or updates a helper executor IFlow from a bundled zip. It then POSTs the request as JSON to that
 * IFlow's HTTP endpoint with a fresh correlation id, which is later used to read error details
 * from the processing log. XSLT can instead run in-process with Saxon, where external resource
 * access is refused. Apart from constants and injected collaborators, the service keeps no state
 * between calls.
 */
package com.garravan.irt.service.ide;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.HttpComponentMessageSender;
import com.garravan.integration.cpi.client.IFlowResourcesClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.ide.ComparisonResult;
import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.dto.ide.ScriptCreateRequest;
import com.garravan.irt.common.dto.ide.ScriptTestingData;
import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.dto.ide.ScriptType;
import com.garravan.irt.common.dto.ide.ScriptUpdateRequest;
import com.garravan.irt.common.dto.ide.SearchMessagesRelatedToScriptRequest;
import com.garravan.irt.common.dto.ide.XsltProcessingMode;
import com.garravan.irt.common.dto.request.SaveScriptTestCaseRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GroovyCallActivity;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.XsltMappingCallActivity;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.common.model.groovyide.Argument;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.ScriptTestCaseDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.hcp.integration.util.RunStepPropertyHelper;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.MessageService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;
import com.garravan.irt.testing.comparison.MessagePropertiesComparisonService;
import com.garravan.irt.util.MessageSendingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Base64Utils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Spring singleton. Every field is final and set once in the constructor, so concurrent requests
 * share only the injected clients, DAOs and resources.
 */
@Service
public class GroovyIdeService {

    private final static Logger log = LoggerFactory.getLogger(GroovyIdeService.class);

    /**
     * Captures the base name of the last path segment and stops before the final extension:
     * "script/Transform.groovy" gives "Transform" and "a.b.c" gives "a.b". A name with no dot does
     * not match, and parseScriptName then throws.
     */
    private final static Pattern NAME_WITHOUT_EXTENSION_PATTERN = Pattern.compile("([^/]+)(?=\\.[^.]+$)");
    /**
     * Matches "def", an optional "static", a return-type token without '=', the function name, and
     * the argument text up to the first closing parenthesis. For "def Message processData(Message
     * message)" the groups are "Message", "processData" and "Message message". A return type
     * separated from the name by whitespace is required.
     */
    private final static Pattern FUNCTION_SIGNATURE_PATTERN = Pattern.compile("def(?:\\s+static)?\\s+([^=]+?)\\s+(\\w+)\\((.*?)\\)");

    /**
     * Technical name of the Groovy executor IFlow. The endpoint path that runGroovyScript posts to
     * is a separate literal with the same text.
     */
    private final static String SCRIPT_EXECUTOR_TECHNICAL_NAME = "ScriptExecutor";
    /**
     * Technical name of the XSLT executor IFlow. It is used when reading its stylesheet resource,
     * when creating or deploying it, and when polling its runtime status.
     */
    private final static String XSLT_EXECUTOR_TECHNICAL_NAME = "XSLT_Executor";

    /**
     * Both package names are built through CpiIntegrationConstants. The technical name is also the
     * filter value used to find an existing package.
     */
    private final static String RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME = CpiIntegrationConstants.buildIrtPackageTechnicalName("RapidRuntime");
    private final static String RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME = CpiIntegrationConstants.buildIrtPackageDisplayName("Rapid Runtime");

    /**
     * Stylesheet resource inside the XSLT executor bundle. It is overwritten with the user's
     * script before upload, and read back from the tenant to decide whether a redeploy is needed.
     */
    private final static String GARRAVAN_TESTING_XSL = "garravan-testing.xsl";

    /**
     * 300,000 ms is five minutes, the figure in the timeout message. The 2,000 ms value is both
     * the poll interval and the pause before reading processing logs after a server error. With
     * these values, waitWhileIFlowGetsDeployed makes at most 151 status checks.
     */
    private final static long MAX_IFLOW_DEPLOYMENT_TIMEOUT = 300_000L;
    private final static long SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT = 2_000L;

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ScriptTestCaseDao scriptTestCaseDao;
    private final HttpComponentMessageSender httpComponentMessageSender;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationPackageClient integrationPackageClient;
    private final IntegrationContentClient integrationContentClient;
    private final IFlowResourcesClient iFlowResourcesClient;
    private final CpiClientsDecorator cpiClientsDecorator;
    private final TrackedObjectsService trackedObjectsService;
    private final MessagePropertiesComparisonService messagePropertiesComparisonService;
    private final RequestContextCreationService requestContextCreationService;
    private final MessageService messageService;
    private final AuditService auditService;
    private final OrganizationProgressNotifier organizationProgressNotifier;

    private final DiffHelper diffHelper;
    private final ObjectMapper jsonMapper;

    /**
     * Classpath zips holding the executor IFlow bundles. Each use opens a new stream, so the bytes
     * are read again for every deployment.
     */
    private final Resource scriptExecutor;
    private final Resource xsltExecutor;

    public GroovyIdeService(
            AgentDao agentDao,
            BlobStoreEntryDao blobStoreEntryDao,
            ScriptTestCaseDao scriptTestCaseDao, HttpComponentMessageSender httpComponentMessageSender,
            MessageProcessingLogClient messageProcessingLogClient,
            CpiIntegrationFlowClient cpiIntegrationFlowClient,
            IntegrationPackageClient integrationPackageClient,
            IntegrationContentClient integrationContentClient,
            IFlowResourcesClient iFlowResourcesClient,
            CpiClientsDecorator cpiClientsDecorator,
            TrackedObjectsService trackedObjectsService,
            MessagePropertiesComparisonService messagePropertiesComparisonService,
            RequestContextCreationService requestContextCreationService,
            MessageService messageService,
            AuditService auditService,
            OrganizationProgressNotifier organizationProgressNotifier,
            DiffHelper diffHelper,
            @Qualifier("jsonObjectMapperWithNonNullFieldsInclusion") ObjectMapper jsonMapper,
            @Value("classpath:rapid-runtime/ScriptExecutor.zip") Resource scriptExecutor,
            @Value("classpath:rapid-runtime/XsltExecutor.zip") Resource xsltExecutor
    ) {
        this.agentDao = agentDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.scriptTestCaseDao = scriptTestCaseDao;
        this.httpComponentMessageSender = httpComponentMessageSender;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.integrationPackageClient = integrationPackageClient;
        this.integrationContentClient = integrationContentClient;
        this.iFlowResourcesClient = iFlowResourcesClient;
        this.cpiClientsDecorator = cpiClientsDecorator;
        this.trackedObjectsService = trackedObjectsService;
        this.messagePropertiesComparisonService = messagePropertiesComparisonService;
        this.requestContextCreationService = requestContextCreationService;
        this.messageService = messageService;
        this.auditService = auditService;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.diffHelper = diffHelper;
        this.jsonMapper = jsonMapper;
        this.scriptExecutor = scriptExecutor;
        this.xsltExecutor = xsltExecutor;
    }

    /**
     * Finds each regex match in source order and turns it into a GroovyFunction. The script is
     * never compiled, so text that looks like a signature inside comments or strings is picked up
     * too.
     */
    public List<GroovyFunction> parseGroovyFunctions(String script) {
        List<GroovyFunction> functions = new ArrayList<>();
        Matcher functionMatcher = FUNCTION_SIGNATURE_PATTERN.matcher(script);

        while (functionMatcher.find()) {
            GroovyFunction function = new GroovyFunction();
            function.setFunctionName(functionMatcher.group(2));
            function.setReturnType(functionMatcher.group(1));
            String arguments = functionMatcher.group(3);
            List<Argument> argumentList = new ArrayList<>();
            // With empty parentheses no argument is parsed and no function type is set here.
            if (!arguments.isEmpty()) {
                for (String arg : arguments.split(",")) {
                    // Each comma-separated piece must split into exactly two whitespace-separated
                    // tokens, type then name. An untyped argument such as "x", or a default such
                    // as "String a = 'b'", gives another token count and is left out of the list.
                    String[] parts = arg.trim().split("\\s+");

                    if (parts.length == 2) {
                        Argument argument = new Argument();
                        String argumentType = parts[0].trim();

                        // The category is derived from the type text alone.
                        Argument.ArgumentCategory argumentCategory = Argument.ArgumentCategory.getCategory(argumentType);

                        argument.setType(argumentType);
                        argument.setCategory(argumentCategory);
                        argument.setName(parts[1].trim());

                        argumentList.add(argument);
                    }
                }
                // A function counts as a script step only when its single parsed argument has the
                // exact type text "Message". "processData(Message message)" becomes
                // GROOVY_SCRIPT_STEP, while "f(String s)" or "f(Message m, String s)" becomes
                // USE_IN_MESSAGE_MAPPING.
                if (argumentList.size() == 1 && "Message".equals(argumentList.get(0).getType())) {
                    function.setFunctionType(GroovyFunction.FunctionType.GROOVY_SCRIPT_STEP);
                } else {
                    function.setFunctionType(GroovyFunction.FunctionType.USE_IN_MESSAGE_MAPPING);
                }
            }
            function.setArguments(argumentList);
            // The signature is rebuilt rather than copied, so "static" is dropped while the
            // argument text is kept verbatim: "def static String f(String a)" yields "def String
            // f(String a)".
            function.setSignature("def " + function.getReturnType() + " " + function.getFunctionName() + "(" + arguments + ")");

            functions.add(function);
        }
        return functions;
    }

    /**
     * Sends the whole request, serialized with the JSON mapper, to an executor IFlow's HTTP
     * endpoint and returns the response body parsed into generic JSON objects. It also serves XSLT
     * runs: runXsltMappingOnXsltExecutorIflow calls it once the XSLT executor holds the current
     * stylesheet.
     */
    public Object runGroovyScript(ScriptTestingRequest scriptTestingRequest, String organizationId) throws JsonProcessingException {
        log.debug("#runGroovyScript(ScriptTestingRequest scriptTestingRequest, String organizationId): {}, {}", scriptTestingRequest, organizationId);

        if (StringUtils.isEmpty(scriptTestingRequest.getScript())) {
            throw new ApplicationException("Script can't be empty");
        }
        Agent agent = agentDao.getByIdAndOrganizationId(scriptTestingRequest.getAgentId(), organizationId);

        // Connection properties come from the agent by its platform type and are handed to the
        // sender along with agent-specific sending options.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent);

        // The endpoint is built on the agent's message processing host, not on the host used for
        // design-time calls.
        String iflmapUrl = Agent.buildUrl(agent.getProtocol(), agent.getDeserializedAdditionalData().getMessageProcessingHost(), agent.getPort());
        // Only ScriptType.GROOVY goes to the Groovy executor. Every other value, null included,
        // goes to the XSLT executor path.
        String url = ScriptType.GROOVY.equals(scriptTestingRequest.getScriptType())
            ? String.format("%s/http/ScriptExecutor", iflmapUrl)
            : String.format("%s/http/XSLT_Executor", iflmapUrl);

        HttpHeaders httpHeaders = new HttpHeaders();
        // A fresh random correlation id tags this one call. If the call fails, its processing log
        // can be picked out among others on the tenant.
        String correlationId = UUID.randomUUID().toString();
        httpHeaders.set("SAP_MplCorrelationId", correlationId);

        HttpEntity<byte[]> request = new HttpEntity<>(jsonMapper.writeValueAsBytes(scriptTestingRequest), httpHeaders);

        ResponseEntity<String> responseEntity;
        try {
            responseEntity = httpComponentMessageSender
                .sendMessage(connectionProperties, url, HttpMethod.POST, request, MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, false));
        } catch (HttpClientErrorException.NotFound ex) {
            throw new ScriptExecutorIFlowMissingException("ScriptExecutor IFlow is not found or not deployed");
        } catch (HttpServerErrorException ex) {
            try {
                Thread.sleep(SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT);
            } catch (InterruptedException interruptedException) {
                log.error("InterruptedException: ", interruptedException);
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            String messageProcessingLogId = getMessageProcessingLogId(requestContext, correlationId);
            String errorInformationValue = messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLogId);
            // For a class-resolution failure, a hint about adding custom libraries to the executor
            // IFlow is placed on the line before the original error text.
            if (errorInformationValue.contains("unable to resolve class")) {
                errorInformationValue = String.format(
                    """
                        If your script uses classes from a custom library (jar) added as a resource in the original IFlow, please navigate to the ScriptExecutor IFlow and add it manually. Then redeploy ScriptExecutor IFlow and run the script again.
                        %s""", errorInformationValue
                );
            }
            // Every caught server error ends as an ApplicationException carrying the tenant's
            // error text, so the caller sees the script's failure reason rather than the HTTP
            // status.
            throw new ApplicationException(errorInformationValue);
        }

        // The body is parsed as untyped JSON into maps, lists and scalars. The progress event is
        // published only after a successful parse, and its type uses the same script-type test as
        // the URL.
        Object result = jsonMapper.readValue(responseEntity.getBody(), Object.class);
        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId,
            ScriptType.GROOVY.equals(scriptTestingRequest.getScriptType())
                    ? OrganizationProgressEventType.GROOVY_SCRIPT_TESTED
                    : OrganizationProgressEventType.XSLT_MAPPING_TESTED_ON_IFLOW));
        return result;
    }

    /**
     * Both stylesheet and input must be non-empty. GARRAVAN_TOOL mode runs locally with Saxon and
     * is the only mode that writes an audit entry. Any other mode, null included, runs on the XSLT
     * executor IFlow and may redeploy it first. The two modes return different shapes:
     * ScriptTestingData locally, parsed JSON remotely.
     */
    public Object runXsltMapping(ScriptTestingRequest scriptTestingRequest, String organizationId, String currentUserName) throws Exception {
        log.debug("#runXsltMapping(ScriptTestingRequest scriptTestingRequest, String organizationId, String currentUserName): {}, {}, {}", scriptTestingRequest, organizationId, currentUserName);

        if (StringUtils.isEmpty(scriptTestingRequest.getScript())) {
            throw new ApplicationException("Script can't be empty");
        }
        if (StringUtils.isEmpty(scriptTestingRequest.getBody())) {
            throw new ApplicationException("Input can't be empty");
        }

        if (XsltProcessingMode.GARRAVAN_TOOL.equals(scriptTestingRequest.getXsltProcessingMode())) {
            registerAuditEntry(scriptTestingRequest, organizationId, currentUserName);
            return runXsltMappingInGarravanTool(scriptTestingRequest, organizationId);
        } else {
            return runXsltMappingOnXsltExecutorIflow(scriptTestingRequest, organizationId);
        }
    }

    /**
     * Overwrites an existing IFlow resource with the edited script. The resource name is the
     * tracked name without its first path segment, and the extension is everything after its first
     * dot: "script/Transform.groovy" gives "Transform.groovy" and "groovy".
     */
    public void uploadIFlow(ScriptUpdateRequest scriptUpdateRequest, String organizationId) {
        log.debug("#uploadIFlow(ScriptUpdateRequest scriptUpdateRequest, String organizationId): {}, {}", scriptUpdateRequest, organizationId);

        TrackedObject scriptObject = trackedObjectsService.getObjectByIdWithLinkedObjects(scriptUpdateRequest.getTrackedObjectId(), organizationId,
                TrackedObjectInitializationParameters.builder().build(), false);
        // The first parent of the script object is taken as the owning IFlow. A script with no
        // parent objects fails here with an index error.
        TrackedObject cpiIflow = scriptObject.getParentObjects().get(0);
        // The agent is read by id alone, because the organization check already happened when the
        // tracked object was loaded with organizationId.
        Agent agent = agentDao.getById(scriptObject.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Content is sent as Base64 of its UTF-8 bytes.
        String base64ResourceContent =
                new String(Base64Utils.encode(scriptUpdateRequest.getContent().getBytes(UTF_8)), UTF_8);
        iFlowResourcesClient.updateIFlowResource(requestContext, cpiIflow.getName(),
                getResourceName(scriptObject.getName()), getExtension(scriptObject.getName()), base64ResourceContent);
        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(
                organizationId, OrganizationProgressEventType.IFLOW_UPDATED_FROM_IDE));
    }

    /**
     * Uses the same naming and encoding as uploadIFlow. The difference is that the IFlow comes
     * straight from the request, and a new resource is created instead of an existing one being
     * updated.
     */
    public void createNewScript(ScriptCreateRequest scriptCreateRequest, String organizationId) {
        log.debug("#createNewScript(ScriptCreateRequest scriptCreateRequest, String organizationId): {}, {}", scriptCreateRequest, organizationId);

        TrackedObject cpiIflow = trackedObjectsService.getObjectByIdAndOrganizationId(scriptCreateRequest.getIflowTrackedObjectId(), organizationId, false);
        Agent agent = agentDao.getById(cpiIflow.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String base64ResourceContent =
                new String(Base64Utils.encode(scriptCreateRequest.getContent().getBytes(UTF_8)), UTF_8);
        iFlowResourcesClient.createResourceForIFlow(requestContext, cpiIflow.getName(),
                getResourceName(scriptCreateRequest.getScriptName()), getExtension(scriptCreateRequest.getScriptName()), base64ResourceContent);
        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(
                organizationId, OrganizationProgressEventType.IFLOW_UPDATED_FROM_IDE));
    }

    /**
     * Returns false while deployment is still running, true once the runtime artifact is STARTED,
     * and throws when it sees a failure. With a task id, DEPLOYING returns false at once and any
     * status other than SUCCESS throws. SUCCESS, or a null task id, moves on to the runtime
     * artifact: ERROR throws, STARTED returns true, and any other status returns false.
     */
    private boolean checkIFlowDeployment(Agent testSystemAgent, String iflowTechnicalName, String taskId) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(testSystemAgent);
        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            if ("DEPLOYING".equals(deployStatus)) {
                return false;
            } else if (!"SUCCESS".equals(deployStatus)) {
                throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
            }
        }
        IntegrationContent integrationContent = integrationContentClient.getIntegrationRuntimeArtifactByName(requestContext, iflowTechnicalName);
        String integrationRuntimeArtifactStatus = integrationContent.getStatus();
        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            throw new RuntimeException(String.format("Deployment of IFlow %s has failed", iflowTechnicalName));
        } else if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            return false;
        }
        return true;
    }

    /**
     * Installs the Groovy executor. It makes sure the package exists, creates or updates the IFlow
     * from the bundled zip, reads it back for its external id, then requests deployment. Unlike
     * the XSLT path, it does not wait for the deployment to finish.
     */
    public void deployScriptExecutorIFlow(String agentId, String organizationId) {
        log.debug("#deployScriptExecutorIFlow(String agentId, String organizationId): {}, {}", agentId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);

        byte[] bundledModel;
        // The zip is read fully into memory on each call. An unreadable resource becomes an
        // ApplicationException.
        try (InputStream inputStream = scriptExecutor.getInputStream()) {
            bundledModel = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read ScriptExecutor.zip", ex);
        }

        cpiClientsDecorator.createOrUpdateIflow(agent,
            RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME, RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME, packageExternalId,
            SCRIPT_EXECUTOR_TECHNICAL_NAME, "Script Executor", "Script Executor", bundledModel);

        // The artifact is read back after the write because deployIFlow needs its external id, and
        // the result of createOrUpdateIflow is not used here.
        CpiIntegrationObjectData artifactData = cpiClientsDecorator
            .getIFlow(agent, RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME, RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME, packageExternalId, SCRIPT_EXECUTOR_TECHNICAL_NAME);
        cpiIntegrationFlowClient.deployIFlow(requestContext, packageExternalId, artifactData.getExternalId(), SCRIPT_EXECUTOR_TECHNICAL_NAME);
    }

    /**
     * Finds recorded messages produced by steps that call the given script. The IFlow model stored
     * as the tracked object's payload is scanned for call steps and their ids are collected. The
     * test case's messages are then kept only when their model step id is one of those ids.
     */
    public List<Message> searchMessagesRelatedToScript(SearchMessagesRelatedToScriptRequest request, String organizationId) {
        log.debug("#searchMessagesRelatedToScript(SearchMessagesRelatedToScriptRequest request, String organizationId): {}, {}", request, organizationId);

        // Reduced to the bare name, for example "script/Transform.groovy" to "Transform", because
        // call steps are compared by name without extension. A name with no extension throws.
        String scriptNameWithoutExtension = parseScriptName(request);

        TrackedObject iflowTrackedObject = trackedObjectsService.getObjectByIdAndOrganizationId(request.getIflowTrackedObjectId(), organizationId, false);

        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(iflowTrackedObject.getPayloadId());
        List<String> stepIdsRelatedToScriptCall;
        if (ScriptType.GROOVY.equals(request.getScriptType())) {
            List<GroovyCallActivity> groovyScriptCallActivities = IFlowModelParser.getGroovyScriptCallActivityIds(blobStoreEntry.getDecompressedPayload());
            stepIdsRelatedToScriptCall = groovyScriptCallActivities.stream()
                    .filter(gca -> scriptNameWithoutExtension.equals(gca.getScriptName()) && request.getMethodName().equals(gca.getMethodName()))
                    .map(GroovyCallActivity::getId)
                    .collect(Collectors.toList());
        } else {
            List<XsltMappingCallActivity> xsltMappingCallActivities = IFlowModelParser.getXsltMappingCallActivities(blobStoreEntry.getDecompressedPayload());
            stepIdsRelatedToScriptCall = xsltMappingCallActivities.stream()
                    .filter(gca -> scriptNameWithoutExtension.equals(gca.getName()))
                    .map(XsltMappingCallActivity::getId)
                    .collect(Collectors.toList());
        }

        // With no calling step no message can match, so the message search is skipped.
        if (CollectionUtils.isEmpty(stepIdsRelatedToScriptCall)) {
            return Collections.emptyList();
        }

        // The search covers all messages of the single test case in the request, and the step-id
        // filter runs in memory afterwards.
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(request.getTestCaseId()));

        List<Message> messages = messageService.searchByCriteria(messageSearchCriteria);

        return messages.stream()
                .filter(message -> stepIdsRelatedToScriptCall.contains(message.getDeserializedAdditionalData().getModelStepId()))
                .collect(Collectors.toList());
    }

    /**
     * Turns a recorded message into a script input. Trace properties become headers or exchange
     * properties, and the stored payload becomes the body.
     */
    public ScriptTestingData buildScriptTestingData(String messageId, String organizationId) {
        log.debug("#buildScriptTestingData(String messageId, String organizationId): {}, {}", messageId, organizationId);

        Message message = messageService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);
        message.parseMessageProperties();

        ScriptTestingData scriptTestingData = new ScriptTestingData();
        for (RunStepProperty runStepProperty : message.getTraceMessageProperties()) {
            // Properties marked as ignored by default are dropped. Only TRACE_MESSAGE_HEADER goes
            // to headers and every other type goes to properties; a later entry with the same name
            // replaces an earlier one.
            if (RunStepPropertyHelper.isIgnoredByDefault(runStepProperty)) {
                continue;
            }
            if (PropertyType.TRACE_MESSAGE_HEADER.equals(runStepProperty.getPropertyType())) {
                scriptTestingData.getHeaders().put(runStepProperty.getName(), runStepProperty.getValue());
            } else {
                scriptTestingData.getProperties().put(runStepProperty.getName(), runStepProperty.getValue());
            }
        }

        // The payload is fetched through the message's payload id and decoded as UTF-8 whatever
        // its original encoding.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(message.getPayloadId());
        scriptTestingData.setBody(new String(blobStoreEntry.getDecompressedPayload(), StandardCharsets.UTF_8));

        return scriptTestingData;
    }

    /**
     * Checks a script's output against what the flow actually produced next. The expected message
     * is the one after messageId in its group, and both its properties and its payload are
     * compared with the supplied data.
     */
    public ComparisonResult compareResults(String messageId, ScriptTestingData scriptTestingData, String organizationId) {
        log.debug("#compareResults(String messageId, ScriptTestingData scriptTestingData, String organizationId): {}, {}, {}",
            messageId, scriptTestingData, organizationId);

        Message messageWithExpectedResult = findMessageWithExpectedResult(messageId, organizationId);

        Map<String, String> expectedMessageProperties = messageWithExpectedResult.extractMessagePropertiesAsMap();

        // Headers and properties are merged into one flat map. Where both hold the same name, the
        // property value wins because it is added second.
        Map<String, String> actualMessageProperties = new HashMap<>();
        actualMessageProperties.putAll(scriptTestingData.getHeaders());
        actualMessageProperties.putAll(scriptTestingData.getProperties());

        List<String> messagePropertiesComparisonResult = messagePropertiesComparisonService.compareMessageProperties(
            expectedMessageProperties, actualMessageProperties, new ArrayList<>()
        );

        BlobStoreEntry expectedPayload = blobStoreEntryDao.getById(messageWithExpectedResult.getPayloadId());
        byte[] payloadToCompareWith = expectedPayload.getDecompressedPayload();

        // The expected message's type selects how payloads are diffed, and the actual body is
        // encoded as UTF-8 for the diff.
        DiffReport diffReport = diffHelper.compareAndBuildReport(payloadToCompareWith, scriptTestingData.getBody().getBytes(StandardCharsets.UTF_8),
            messageWithExpectedResult.getMessageType()
        );

        return new ComparisonResult(diffReport, messagePropertiesComparisonResult);
    }

    /**
     * Returns every saved test case for one tracked object group.
     */
    public List<ScriptTestCase> getScriptTestCases(String groupId) {
        log.debug("#getScriptTestCases, groupId: {}", groupId);
        return scriptTestCaseDao.getByTrackedObjectGroupIds(Collections.singletonList(groupId));
    }

    /**
     * Creates a test case when the request id is null or empty; otherwise it updates the test case
     * with that id. In both branches the name must be unique within the group, using exact,
     * case-sensitive equality. The check and the write run in one transaction.
     */
    @Transactional
    public ScriptTestCase saveScriptTestCase(SaveScriptTestCaseRequest request) {
        log.debug("#saveScriptTestCase, request: {}", request);
        List<ScriptTestCase> scriptTestCases = getScriptTestCases(request.getTrackedObjectGroupId());

        ScriptTestCase scriptTestCase;
        if (StringUtils.isEmpty(request.getId())) {
            boolean hasScriptTestCaseWithSameName = scriptTestCases.stream()
                    .anyMatch(testCase -> testCase.getName().equals(request.getName()));
            if (hasScriptTestCaseWithSameName) {
                throw new ApplicationException(String.format("Script Test Case with name '%s' already exists", request.getName()));
            }

            // Function hash and group are set only on creation, so an update never moves a test
            // case to another group or function.
            scriptTestCase = new ScriptTestCase();
            scriptTestCase.setName(request.getName());
            scriptTestCase.setFunctionHash(request.getFunctionHash());
            scriptTestCase.setTrackedObjectGroupId(request.getTrackedObjectGroupId());
            scriptTestCase.getDeserializedAdditionalData().setArguments(request.getArguments());
            scriptTestCase.getDeserializedAdditionalData().setExpectedResult(request.getExpectedResult());
            // Serialization runs after all edits to the additional data and before the DAO write.
            // The update branch keeps the same order.
            scriptTestCase.serializeAdditionalData();

            scriptTestCaseDao.insert(scriptTestCase);
        } else {
            // A non-empty id that matches nothing is an error, not an implicit create.
            scriptTestCase = scriptTestCaseDao.getById(request.getId());
            if (scriptTestCase == null) {
                throw new ApplicationException(String.format("Can't find ScriptTestCase by %s", request.getId()));
            }
            // The test case itself is excluded from the check, so saving it again under its
            // current name passes.
            boolean hasScriptTestCaseWithSameName = scriptTestCases.stream()
                    .anyMatch(testCase -> testCase.getName().equals(request.getName()) && !testCase.getId().equals(request.getId()));
            if (hasScriptTestCaseWithSameName) {
                throw new ApplicationException(String.format("Script Test Case with name '%s' already exists", request.getName()));
            }

            scriptTestCase.setName(request.getName());
            scriptTestCase.getDeserializedAdditionalData().setArguments(request.getArguments());
            scriptTestCase.getDeserializedAdditionalData().setExpectedResult(request.getExpectedResult());
            scriptTestCase.serializeAdditionalData();
            scriptTestCaseDao.update(scriptTestCase);
        }

        return scriptTestCase;
    }

    /**
     * Deletes by id in its own transaction.
     */
    @Transactional
    public void deleteScriptTestCase(String scriptTestCaseId) {
        log.debug("#deleteScriptTestCase, scriptTestCaseId: {}", scriptTestCaseId);
        scriptTestCaseDao.deleteById(scriptTestCaseId);
    }

    /**
     * Compares a run of a saved test case with its stored expected result. Headers and properties
     * are keyed by type and name. Both bodies are serialized to JSON and diffed as JSON whatever
     * their original form.
     */
    public ComparisonResult compareResults(String scriptTestCaseId, ScriptTestCaseRunResult scriptTestCaseRunResult) {
        log.debug("#compareResults, scriptTestCaseId: {}, scriptTestCaseRunResult: {}", scriptTestCaseId, scriptTestCaseRunResult);
        ScriptTestCase scriptTestCase = scriptTestCaseDao.getById(scriptTestCaseId);

        ScriptTestCaseRunResult expectedResult = scriptTestCase.getDeserializedAdditionalData().getExpectedResult();

        Map<String, String> expectedMessageProperties = extractMessagePropertiesAsMap(scriptTestCase.getDeserializedAdditionalData().getExpectedResult());
        Map<String, String> actualMessageProperties = extractMessagePropertiesAsMap(scriptTestCaseRunResult);

        List<String> messagePropertiesComparisonResult = messagePropertiesComparisonService.compareMessageProperties(expectedMessageProperties, actualMessageProperties,
                new ArrayList<>()
        );

        DiffReport diffReport;
        // A body that cannot be written as JSON becomes an ApplicationException rather than a
        // checked exception.
        try {
            diffReport = diffHelper.compareAndBuildReport(jsonMapper.writeValueAsBytes(expectedResult.getBody()),
                    jsonMapper.writeValueAsBytes(scriptTestCaseRunResult.getBody()), FileType.JSON);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Can't write values as bytes: ", ex);
        }

        return new ComparisonResult(diffReport, messagePropertiesComparisonResult);
    }

    /**
     * Strips the first path segment: "script/Transform.groovy" gives "Transform.groovy",
     * "a/b/c.groovy" gives "b/c.groovy", and a name without '/' comes back unchanged.
     */
    private String getResourceName(String name) {
        return name.replaceAll("[^/]*/(.*)", "$1");
    }

    /**
     * Keeps everything after the first dot: "script/Transform.groovy" gives "groovy", "a.b.c"
     * gives "b.c", and a name without a dot comes back unchanged.
     */
    private String getExtension(String name) {
        return name.replaceAll("[^\\.]*\\.(.*)", "$1");
    }

    /**
     * Returns the message GUID of the first log with the correlation id, or null when the tenant
     * has none for it.
     */
    private String getMessageProcessingLogId(RequestContext requestContext, String correlationId) {
        List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(requestContext, correlationId);
        if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
            return messageProcessingLogs.get(0).getMessageGuid();
        }
        return null;
    }

    /**
     * Applies NAME_WITHOUT_EXTENSION_PATTERN to the request's script name. It throws an
     * ApplicationException naming the script when no extension is found.
     */
    private String parseScriptName(SearchMessagesRelatedToScriptRequest request) {
        Matcher matcher = NAME_WITHOUT_EXTENSION_PATTERN.matcher(request.getScriptName());
        if (matcher.find()) {
            return matcher.group(1);
        }
        throw new ApplicationException("Can't parse script name: %s", request.getScriptName());
    }

    /**
     * A step's expected output is the message that follows it within its test case and group, once
     * the messages are sorted by ascending child count. Example: messages A, B and C with child
     * counts 1, 2 and 3, with messageId B, return C.
     */
    private Message findMessageWithExpectedResult(String messageId, String organizationId) {
        Message messageRelatedToGroovyScriptActivity = messageService.getWithPayloadByIdAndOrganizationId(messageId, organizationId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(messageRelatedToGroovyScriptActivity.getTestCaseId()));
        messageSearchCriteria.setGroupIds(Collections.singletonList(messageRelatedToGroovyScriptActivity.getGroupId()));

        // Stream sorting is stable, so messages with equal child counts keep the order the search
        // returned.
        List<Message> messages = messageService.searchByCriteria(messageSearchCriteria).stream()
            .sorted(Comparator.comparing(message1 -> message1.getDeserializedAdditionalData().getChildCount()))
            .collect(Collectors.toList());
        // The loop stops one short of the end so that i + 1 is always a valid index. The last
        // message is handled below.
        for (int i = 0; i < messages.size() - 1; i++) {
            Message message = messages.get(i);
            if (message.getId().equals(messageRelatedToGroovyScriptActivity.getId())) {
                return messages.get(i + 1);
            }
        }

        // If the chosen message sorts last there is no successor, and that case gets its own
        // error. If the message is not in the results at all, the generic error follows.
        if (!messages.isEmpty()) {
            Message lastMessage = messages.get(messages.size() - 1);
            if (messageRelatedToGroovyScriptActivity.getId().equals(lastMessage.getId())) {
                throw new ApplicationException("Selected message is the last in the group, so expected payload can't be found.");
            }
        }

        throw new ApplicationException("Can't find a message with expected payload");
    }

    /**
     * Runs the stylesheet in-process with Saxon. URIs resolved through the factory or transformer
     * resolvers, and unparsed-text URIs, raise an exception naming the URI. Headers and properties
     * become stylesheet parameters and are returned unchanged beside the output text.
     */
    private ScriptTestingData runXsltMappingInGarravanTool(ScriptTestingRequest scriptTestingRequest, String organizationId)
            throws TransformerException {
        // Saxon is requested by class name with this class's loader, so whichever JAXP default
        // factory is on the classpath is not used.
        TransformerFactory factory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", getClass().getClassLoader());
        URIResolver externalResourceResolver = (href, base) -> {
            throw new TransformerException(String.format("Access to external resource '%s' is not allowed", href));
        };
        factory.setURIResolver(externalResourceResolver);
        // The unparsed-text resolver lives in Saxon's configuration, which is reachable only
        // through Saxon's factory type; the check guards the cast.
        if (factory instanceof TransformerFactoryImpl) {
            ((TransformerFactoryImpl) factory).getConfiguration().setUnparsedTextURIResolver((uri, encoding, config) -> {
                throw new XPathException(String.format("Access to external resource '%s' is not allowed", uri));
            });
        }

        // Stylesheet and input both go through createXmlReader, so the entity and DTD settings
        // apply to each.
        Source xsltSource = new SAXSource(createXmlReader(), new InputSource(new StringReader(scriptTestingRequest.getScript())));
        Source xmlSource = new SAXSource(createXmlReader(), new InputSource(new StringReader(scriptTestingRequest.getBody())));

        Transformer transformer;
        try {
            transformer = factory.newTransformer(xsltSource);
        } catch (TransformerConfigurationException ex) {
            // When the compile error has a Saxon API cause, a hint about reflexive Java calls and
            // the executor mode is added. Other compile errors are rethrown unchanged.
            if (ex.getCause() instanceof SaxonApiException) {
                throw new ApplicationException(
                    String.format("%s. %s",
                        ExceptionUtils.getMessage(ex),
                        "Please be aware that reflexive calls to Java methods are not available under Saxon-HE. You can use 'XSLT Executor IFlow' mode but the processing will be a little longer"
                    )
                );
            } else {
                throw ex;
            }
        }
        // The rejecting resolver is also set on the transformer itself, which handles URIs
        // resolved during the transformation, such as document() calls.
        transformer.setURIResolver(externalResourceResolver);

        // Each key becomes a parameter name with a string value. Properties are applied after
        // headers, so a property replaces a header with the same name.
        for (Map.Entry<String, String> entry : scriptTestingRequest.getHeaders().entrySet()) {
            transformer.setParameter(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : scriptTestingRequest.getProperties().entrySet()) {
            transformer.setParameter(entry.getKey(), entry.getValue());
        }

        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);

        // The input is parsed during the transform, so parse errors and stylesheet runtime errors
        // both surface here as TransformerException.
        transformer.transform(xmlSource, result);

        ScriptTestingData scriptTestingData = new ScriptTestingData();
        scriptTestingData.setBody(writer.toString());
        // Headers and properties are the request's own maps, returned as given.
        scriptTestingData.setHeaders(scriptTestingRequest.getHeaders());
        scriptTestingData.setProperties(scriptTestingRequest.getProperties());
        // The progress event is published only after a successful transform.
        organizationProgressNotifier.publishEvent(new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.XSLT_MAPPING_TESTED_ON_GARRAVAN_TOOL));
        return scriptTestingData;
    }

    /**
     * Builds a namespace-aware SAX reader with external general entities, external parameter
     * entities and external DTD loading switched off. If the parser does not support one of these
     * features, the SAXException is wrapped and the run fails rather than carrying on without it.
     */
    private static XMLReader createXmlReader() throws TransformerException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness lets XSLT instructions be recognised by their namespace in the
            // stylesheet.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return parserFactory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException ex) {
            throw new TransformerException(ex);
        }
    }

    /**
     * Makes sure the XSLT executor IFlow holds the request's stylesheet, redeploying only when the
     * stored copy differs. It then sends the request through runGroovyScript, which targets the
     * XSLT endpoint whenever the script type is not GROOVY.
     */
    private Object runXsltMappingOnXsltExecutorIflow(
        ScriptTestingRequest scriptTestingRequest,
        String organizationId
    ) throws JsonProcessingException {
        Agent agent = agentDao.getByIdAndOrganizationId(scriptTestingRequest.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The package must exist before createOrUpdateIflow, which is given its external id.
        String packageExternalId = getRapidRuntimePackageExternalIdOrCreateIfNecessary(agent);

        String existingGarravanTestingXsl = null;
        // Any client error while reading the stored stylesheet, such as a missing IFlow, is logged
        // and leaves the value null, which forces an upload below.
        try {
            existingGarravanTestingXsl = iFlowResourcesClient.getIFlowResourceContent(requestContext, XSLT_EXECUTOR_TECHNICAL_NAME, GARRAVAN_TESTING_XSL, "xslt");
        } catch (HttpClientErrorException ex) {
            log.error("Can't find XSLT_Executor IFlow with garravan-testing.xsl script");
        }

        // The comparison is exact text equality, so even a whitespace change triggers a rebuild, a
        // redeploy and a wait of up to about five minutes.
        if (!scriptTestingRequest.getScript().equals(existingGarravanTestingXsl)) {
            IFlowModel iflowModel = buildIflowModelWithCurrentScriptVersion(scriptTestingRequest.getScript());
            cpiClientsDecorator.createOrUpdateIflow(
                agent,
                RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME,
                RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME,
                packageExternalId,
                XSLT_EXECUTOR_TECHNICAL_NAME, "XSLT Executor", "XSLT Executor", iflowModel.getBundledModel());

            // Deployment through the public API returns a task id, which the wait loop uses to
            // read the task status.
            String taskId = cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, XSLT_EXECUTOR_TECHNICAL_NAME);

            waitWhileIFlowGetsDeployed(agent, taskId);
        }

        return runGroovyScript(scriptTestingRequest, organizationId);
    }

    /**
     * Loads the bundled XSLT executor zip and replaces its testing stylesheet resource with the
     * script's UTF-8 bytes. The model is built from the bundle each time, not from the copy on the
     * tenant.
     */
    private IFlowModel buildIflowModelWithCurrentScriptVersion(String script) {
        byte[] bundledModel;
        try (InputStream inputStream = xsltExecutor.getInputStream()) {
            bundledModel = IOUtils.toByteArray(inputStream);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read XsltExecutor.zip", ex);
        }

        IFlowModel iflowModel = IFlowModel.create(XSLT_EXECUTOR_TECHNICAL_NAME, bundledModel);
        IFlowModelParser.replaceResource(iflowModel, GARRAVAN_TESTING_XSL, script.getBytes(UTF_8));

        return iflowModel;
    }


    /**
     * Polls until checkIFlowDeployment reports success. The first check comes after one 2 s sleep,
     * and the loop continues while elapsed time is at most 300,000 ms, so at most 151 checks run,
     * the last at 302 s. Failures reported by checkIFlowDeployment propagate at once, and an
     * interrupted sleep becomes a RuntimeException.
     */
    private void waitWhileIFlowGetsDeployed(Agent agent, String taskId) {
        long timePassed = 0L;
        boolean deployedSuccessfully;
        do {
            try {
                Thread.sleep(SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT);
                timePassed += SLEEP_TIMEOUT_FOR_IFLOW_DEPLOYMENT;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            deployedSuccessfully = checkIFlowDeployment(agent, XSLT_EXECUTOR_TECHNICAL_NAME, taskId);
        } while (!deployedSuccessfully && timePassed <= MAX_IFLOW_DEPLOYMENT_TIMEOUT);
        if (!deployedSuccessfully) {
            throw new ApplicationException("XSLT_Executor IFlow doesn't get deployed within 5 minutes. Please check");
        }
    }

    /**
     * Finds the Rapid Runtime package by technical name and returns the external id of the first
     * match. With no match, it creates the package with a fixed description and version "1.0" and
     * returns the id given by the create call.
     */
    private String getRapidRuntimePackageExternalIdOrCreateIfNecessary(Agent agent) {
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent), String.format("TechnicalName eq '%s'", RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME)
        );
        if (integrationPackages.isEmpty()) {
            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
            createOrUpdatePackageRequest.setTechnicalName(RAPID_RUNTIME_PACKAGE_TECHNICAL_NAME);
            createOrUpdatePackageRequest.setDisplayName(RAPID_RUNTIME_PACKAGE_DISPLAYED_NAME);
            createOrUpdatePackageRequest.setShortDescription("Garravan Rapid Runtime");
            createOrUpdatePackageRequest.setVersion("1.0");

            return integrationPackageClient.createIntegrationPackage(requestContextCreationService.createRequestContext(agent),
                createOrUpdatePackageRequest);
        } else {
            return integrationPackages.get(0).getExternalId();
        }
    }

    /**
     * Records a TRACE-level IDE audit entry for a local XSLT run, linked to the script's tracked
     * object group. Requests without a group id are not audited. Each entry gets its own random
     * group id, so separate runs are not grouped together.
     */
    private void registerAuditEntry(ScriptTestingRequest scriptTestingRequest, String organizationId, String currentUserName) {
        if (scriptTestingRequest.getTrackedObjectGroupId() == null) {
            return;
        }

        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setEventType(EventType.IDE);
        auditEntry.setEventName(EventName.START_XSLT_PROCESSING);
        auditEntry.setEventLevel(EventLevel.TRACE);
        auditEntry.setCreatedBy(currentUserName);
        auditEntry.setCreationDate(new Date());
        auditEntry.setGroupId(UUID.randomUUID().toString());
        auditEntry.setMessageHeader(String.format("XSLT processing is started in the 'Garravan Tool' mode for %s", scriptTestingRequest.getScriptName()));
        auditEntry.setOrganizationId(organizationId);

        EntityToAuditEntryLink entityToAuditEntryLinkTestObject = new EntityToAuditEntryLink();
        entityToAuditEntryLinkTestObject.setEntityType(EntityType.TRACKED_OBJECT_GROUP);
        entityToAuditEntryLinkTestObject.setEntityId(scriptTestingRequest.getTrackedObjectGroupId());
        entityToAuditEntryLinkTestObject.setEntityTitle(scriptTestingRequest.getScriptName());
        entityToAuditEntryLinkTestObject.setAuditEntryId(auditEntry.getId());
        auditEntry.getEntityToAuditEntryLinks().add(entityToAuditEntryLinkTestObject);

        auditService.save(auditEntry);
    }

    /**
     * Flattens a run result into one map whose keys carry the property type title, "<header
     * title>:name" for headers and "<exchange title>:name" for properties, so a header and a
     * property with the same name stay separate. LinkedHashMap keeps headers before properties in
     * iteration order.
     */
    private Map<String, String> extractMessagePropertiesAsMap(ScriptTestCaseRunResult scriptTestCaseRunResult) {
        Map<String, String> result = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : scriptTestCaseRunResult.getHeaders().entrySet()) {
            result.put(String.format("%s:%s", PropertyType.TRACE_MESSAGE_HEADER.getTitle(), entry.getKey()), entry.getValue());
        }
        for (Map.Entry<String, String> entry : scriptTestCaseRunResult.getProperties().entrySet()) {
            result.put(String.format("%s:%s", PropertyType.TRACE_MESSAGE_EXCHANGE.getTitle(), entry.getKey()), entry.getValue());
        }

        return result;
    }
}
