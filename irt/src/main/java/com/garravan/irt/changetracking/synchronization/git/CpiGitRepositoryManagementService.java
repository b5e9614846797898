/*
 * Turns tracked integration objects into files in a local Git working tree laid out as a
 * multi-project Gradle build, and keeps the settings-irt.gradle include and projectDir lines in
 * step with those files. initializeGitCpiRepository sets up a new repository once: template files,
 * the shared common folder, a newly registered OAuth client and a gradle-irt.properties file.
 * Per-object writes go through addTrackedObjectToGitSynchronized or
 * buildIFlowDocumentationAndAddToGitSynchronized, which hand a lambda to the inherited
 * addObjectToGitSynchronized together with the shared Hazelcast result map and the synchronization
 * id. The delete methods remove folders deepest path first and then drop the matching settings
 * lines.
 */
package com.garravan.irt.changetracking.synchronization.git;

import com.garravan.commons.XMLUtils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.common.dto.request.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.GitIntegrationService;
import com.garravan.irt.service.IrtOauthClientService;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Spring bean built on GitRepositoryManagementService. Only the static maps below are shared
 * between calls; every other field is set once by the constructor and only read afterwards.
 */
@Service
public class CpiGitRepositoryManagementService extends GitRepositoryManagementService {

    private static final Logger log = LoggerFactory.getLogger(CpiGitRepositoryManagementService.class);

    /**
     * Object type to the short prefix used in Gradle project names, for example CPI_IFLOW gives
     * "iflow" in "include \"P1:iflow-Flow1\"". Its key set is also the list of artifact types the
     * delete methods accept.
     */
    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_PREFIX_MAP = new HashMap<>();

    /**
     * Object type to the subfolder under a package directory, for example CPI_IFLOW gives
     * "IntegrationFlow" in "P1/IntegrationFlow/Flow1". It holds the same five keys as the prefix
     * map, so any type that passes the prefix-map check also resolves here.
     */
    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_FOLDER_NAME_MAP = new HashMap<>();

    private final IrtOauthClientService irtOauthClientService;

    private final HttpClientsFactory httpClientsFactory;

    /**
     * Template resources are injected as classpath resources and passed to initializeGitFiles when
     * a repository is initialized.
     */
    private final Resource buildIrtTemplateGradleResource;

    private final Resource settingsIrtTemplateGradleResource;

    private final Resource gitignoreIrtTemplateResource;

    /**
     * Copied into each integration flow folder as gradle.properties, and only when that file is
     * not already there.
     */
    private final Resource gradleIrtTemplateForEachIflowPropertiesResource;

    private final ScenarioDocumentationService scenarioDocumentationService;

    /**
     * Read from report.url and written into the irtUrl line of gradle-irt.properties.
     */
    private final String irtUrl;

    /**
     * Written as irtDeploymentType; the comment line written after it names cloud and on-premise
     * as the expected values.
     */
    private final String deploymentType;

    static {
        // Both maps are filled once in this static block before any instance exists, and nothing
        // writes to them afterwards.
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_IFLOW, "iflow");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.VALUE_MAPPING, "vm");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.SCRIPT_COLLECTION, "sc");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_MESSAGE_MAPPING, "mm");
        OBJECT_TYPE_TO_PREFIX_MAP.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, "fl");

        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_IFLOW, "IntegrationFlow");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.VALUE_MAPPING, "ValueMapping");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.SCRIPT_COLLECTION, "ScriptCollection");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_MESSAGE_MAPPING, "MessageMapping");
        OBJECT_TYPE_TO_FOLDER_NAME_MAP.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, "FunctionLibraries");
    }

    public CpiGitRepositoryManagementService(GitIntegrationService gitIntegrationService,
                                             IrtOauthClientService irtOauthClientService,
                                             @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                             @Value("classpath:git-repository-files/cpi/build-irt-template.gradle") Resource buildIrtTemplateGradleResource,
                                             @Value("classpath:git-repository-files/cpi/settings-irt-template.gradle") Resource settingsIrtTemplateGradleResource,
                                             @Value("classpath:git-repository-files/cpi/.gitignore-irt-template") Resource gitignoreIrtTemplateResource,
                                             @Value("classpath:git-repository-files/cpi/gradle-irt-template-for-each-iflow.properties") Resource gradleIrtTemplateForEachIflowPropertiesResource,
                                             ScenarioDocumentationService scenarioDocumentationService,
                                             @Value("${report.url}") String irtUrl,
                                             @Value("${irt.deployment-type}") String deploymentType) {
        super(gitIntegrationService);
        this.irtOauthClientService = irtOauthClientService;
        this.httpClientsFactory = httpClientsFactory;
        this.buildIrtTemplateGradleResource = buildIrtTemplateGradleResource;
        this.settingsIrtTemplateGradleResource = settingsIrtTemplateGradleResource;
        this.gitignoreIrtTemplateResource = gitignoreIrtTemplateResource;
        this.gradleIrtTemplateForEachIflowPropertiesResource = gradleIrtTemplateForEachIflowPropertiesResource;
        this.scenarioDocumentationService = scenarioDocumentationService;
        this.irtUrl = irtUrl;
        this.deploymentType = deploymentType;
    }

    /**
     * The properties path returned by initializeGitFiles must already point to a file that can be
     * opened in append mode, because every write below uses APPEND and none of them uses CREATE.
     */
    public void initializeGitCpiRepository(Path directoryPath, String synchronizationId, Agent agent, Git git) throws IOException, GitAPIException {
        String gradleIrtPropertiesFileName = "gradle-irt.properties";

        Path gradleIrtPropertiesFilePath = initializeGitFiles(
            directoryPath, git,
            gradleIrtPropertiesFileName,
            buildIrtTemplateGradleResource, settingsIrtTemplateGradleResource, gitignoreIrtTemplateResource
        );

        // Every resource under the shared common folder is copied into the repository under
        // "common/". The first resource returned is taken as the root, and its URI is cut from
        // each resource's URI to get the relative path. Example: with a root of ".../cpi/common/"
        // and a resource at ".../cpi/common/lib/a.txt", the relative path is "common/lib/a.txt".
        // When nothing is found, the copy step is skipped.
        Resource[] resources = gitIntegrationService.loadResources("classpath:git-repository-files/cpi/common/**");
        if (resources.length > 0) {
            Resource rootFolderResource = resources[0];
            String rootFolderResourceUri = rootFolderResource.getURI().toString();
            for (Resource resource : resources) {
                String relativePath = String.format("common/%s", resource.getURI().toString().replace(rootFolderResourceUri, ""));
                copyFolderToGitRepository(directoryPath, git, resource, relativePath);
            }
        }

        // Each synchronization registers its own OAuth client, named after the synchronization id
        // and given the six scopes listed here. The id and secret it returns go into irtClientId
        // and irtClientSecret below.
        RegisterOauthClientRequest registerOauthClientRequest = new RegisterOauthClientRequest();
        registerOauthClientRequest.setClientName(String.format("Synchronization %s client", synchronizationId));
        registerOauthClientRequest.setScopes(Arrays.asList(
            "test-suite:read",
            "test-suite:run",
            "test-case:read",
            "test-suite-run:read",
            "ctt:sync",
            "polling:manage"
        ));

        RegisterOauthClientResponse registerOauthClientResponse = irtOauthClientService.registerOauthClient(
            registerOauthClientRequest,
            agent.getOrganizationId(),
            "Synchronization process"
        );

        // Lines are appended one key at a time, in this order, using the platform default charset.
        // Values wrapped in defaultIfBlank come out as an empty value when null or blank. The
        // other values are formatted directly, so a null one is written as the text "null". The
        // credential keys are written with no value.
        Files.write(gradleIrtPropertiesFilePath, String.format("cpiUrl=%s\n", agent.getUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "cpiUsername=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "cpiPassword=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("cloudPlatformType=%s\n", agent.getDeserializedAdditionalData().getCloudPlatformType()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("loginPageUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getLoginUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("ssoUrl=%s\n", agent.getDeserializedAdditionalData().getSsoUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("useCustomIdp=%s\n", agent.getDeserializedAdditionalData().isUseCustomIdp()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("samlUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getSamlUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("garravanAgentId=%s\n", agent.getId()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("idpName=%s\n", StringUtils.defaultIfBlank(agent.getIdpName(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "idpApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "idpApiClientSecret=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("oauthTokenUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getOauthUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("authenticationType=%s\n", agent.getDeserializedAdditionalData().getAuthenticationType()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("publicApiUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getPublicApiUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientSecret=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtUrl=%s\n", irtUrl).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtClientId=%s\n", registerOauthClientResponse.getClientId()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtClientSecret=%s\n", registerOauthClientResponse.getClientSecret()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "irtTestSystemId=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("irtDeploymentType=%s\n", deploymentType).getBytes(), StandardOpenOption.APPEND);
        // Ends with a blank line so that the lines added by addConnectionProperties start on a
        // fresh line.
        Files.write(gradleIrtPropertiesFilePath, "#use irtDeploymentType=cloud for cloud version of irt or irtDeploymentType=on-premise for on-premise version\n\n".getBytes(), StandardOpenOption.APPEND);

        addConnectionProperties(gradleIrtPropertiesFilePath, httpClientsFactory);

        // Stages only gradle-irt.properties, by its name relative to the work tree root. Nothing
        // is committed here.
        git
            .add()
            .addFilepattern(gradleIrtPropertiesFileName)
            .call();
    }

    @Deprecated
    public void deleteOldArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            // The prefix map acts as the list of supported types. An unsupported type throws, and
            // the catch below turns that into a log entry.
            if (!OBJECT_TYPE_TO_PREFIX_MAP.containsKey(trackedObject.getObjectType())) {
                throw new IllegalArgumentException("Git synchronization doesn't support " + trackedObject.getObjectType());
            }
            String artifactName = trackedObject.getName();
            // Skip Garravan artifacts and artifacts of Z_ packages
            if (artifactName.startsWith("Garravan")
                || trackedObject.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }
            String packageName = trackedObject.getSwcName();
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path artifactDirectoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/%s/", packageName, artifactName));
            if (Files.exists(artifactDirectoryPath)) {
                if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                    // Files.deleteIfExists fails on a directory that is not empty, so this loop
                    // depends on children coming before their parent. When the agent skips
                    // business objects, the folder is left in place.
                    for (Path path : pathsDeepestFirst(artifactDirectoryPath, Integer.MAX_VALUE)) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Removes the settings lines of many packages and artifacts in one read-and-rewrite of
     * settings-irt.gradle. Nothing happens when that file is absent. The lines are collected into
     * sets, so duplicate objects cost nothing.
     */
    public void deletePackagesAndArtifactsFromSettingIrtGradleFile(Path gitRepositoryPath, List<TrackedObject> trackedObjects) throws IOException {
        Set<String> includeLines = new HashSet<>();
        Set<String> projectLines = new HashSet<>();
        Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (Files.exists(settingIrtPath)) {
            for (TrackedObject trackedObject : trackedObjects) {
                String includeLine;
                String projectLine;
                // A package gives "include \"P1\"" and "project (\":P1\").projectDir =
                // file(\"P1\")". Any other type gives, for example, "include \"P1:iflow-Flow1\""
                // and "project (\":P1:iflow-Flow1\").projectDir =
                // file(\"P1/IntegrationFlow/Flow1\")". A type missing from the maps formats its
                // prefix and folder as "null", so it matches no existing line.
                if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                    includeLine = String.format("include \"%s\"", trackedObject.getName());
                    projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", trackedObject.getName(), trackedObject.getName());
                } else {
                    String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
                    includeLine = String.format("include \"%s:%s-%s\"", trackedObject.getSwcName(), prefix, trackedObject.getName());
                    projectLine = String.format("project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                        trackedObject.getSwcName(), prefix, trackedObject.getName(), trackedObject.getSwcName(), OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()), trackedObject.getName()
                    );
                }
                includeLines.add(includeLine);
                projectLines.add(projectLine);
            }
            File settingIrtFile = settingIrtPath.toFile();
            // Matching is by whole-line equality, so a settings line that differs in any way, even
            // by spacing, is kept.
            deleteLinesFromSettingsIrtFile(settingIrtFile, includeLines, projectLines);
        }
    }

    /**
     * Removes "<package>/<TypeFolder>/<artifact>/" and then its two settings-irt.gradle lines. The
     * settings lines are removed even when the folder is already gone or the agent skips business
     * objects. Any failure is only logged.
     */
    public void deleteArtifactFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            if (!OBJECT_TYPE_TO_PREFIX_MAP.containsKey(trackedObject.getObjectType())) {
                throw new IllegalArgumentException("Git synchronization doesn't support " + trackedObject.getObjectType());
            }
            String artifactName = trackedObject.getName();
            // Skip Garravan artifacts and artifacts of Z_ packages
            if (artifactName.startsWith("Garravan")
                || trackedObject.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }
            String packageName = trackedObject.getSwcName();
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path artifactDirectoryPath = Paths.get(
                gitRepositoryPath.toString(),
                String.format(
                    "%s/%s/%s/",
                    packageName,
                    OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()),
                    artifactName
                )
            );
            if (Files.exists(artifactDirectoryPath)) {
                if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                    for (Path path : pathsDeepestFirst(artifactDirectoryPath, Integer.MAX_VALUE)) {
                        Files.deleteIfExists(path);
                    }
                }
            }
            // These lines are built with the same formats as addArtifactsToSettingIrtGradleFile,
            // so a line written there is matched exactly here.
            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            if (Files.exists(settingIrtPath)) {
                String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine = String.format("include \"%s:%s-%s\"", packageName, prefix, artifactName);
                String projectLine = String.format("project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                    packageName, prefix, artifactName, packageName, OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObject.getObjectType()), artifactName
                );
                deleteLinesFromSettingsIrtFile(settingIrtFile, includeLine, projectLine);
            }
        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Removes a whole package folder, artifacts included, and then the package's own include and
     * projectDir lines. Artifact lines of that package stay in settings-irt.gradle unless
     * deletePackagesAndArtifactsFromSettingIrtGradleFile removes them.
     */
    public void deletePackageFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            String packageName = trackedObject.getName();
            // Packages are skipped by displayed name, but the folder is located by name. The two
            // can differ.
            if (trackedObject.getDisplayedName().startsWith("Z_")) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path packageDirectoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", packageName));
            // When the folder is absent, the method returns before settings-irt.gradle is read, so
            // its lines stay.
            if (Files.notExists(packageDirectoryPath)) {
                return;
            }
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                for (Path path : pathsDeepestFirst(packageDirectoryPath, Integer.MAX_VALUE)) {
                    Files.deleteIfExists(path);
                }
            }
            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            if (Files.exists(settingIrtPath)) {
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine = String.format("include \"%s\"", packageName);
                String projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", packageName, packageName);
                deleteLinesFromSettingsIrtFile(settingIrtFile, includeLine, projectLine);
            }
        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Dispatches by object type. A package needs a PackageModel, otherwise the cast throws
     * ClassCastException. The five artifact types share one path. Any other type is ignored
     * without a log entry.
     */
    public void addTrackedObjectToGitSynchronized(Git git, TrackedObject trackedObjectArtifact, CpiObjectModel cpiObjectModel, Agent agent,
                                                  IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId) {
        switch (trackedObjectArtifact.getObjectType()) {
            case PACKAGE:
                addPackageToGitSynchronized(git, trackedObjectArtifact, (PackageModel) cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                break;

            case CPI_IFLOW:
            case VALUE_MAPPING:
            case SCRIPT_COLLECTION:
            case CPI_MESSAGE_MAPPING:
            case CPI_FUNCTION_LIBRARIES:
                addArtifactToGitSynchronized(git, trackedObjectArtifact, cpiObjectModel, agent, cttSynchronizationResultMap, synchronizationId);
                break;

            default:

        }
    }

    /**
     * Builds one include line and one projectDir line per package, for example "include \"P1\""
     * and "project (\":P1\").projectDir = file(\"P1\")", and hands both lists to
     * updateSettingIrtGradleFile. A Set as input keeps names from repeating here.
     */
    public void addPackagesToSettingIrtGradleFile(Set<String> packageNames, Path gitRepositoryPath) throws IOException {
        List<String> includeLines = new ArrayList<>();
        List<String> projectLines = new ArrayList<>();
        for (String packageName : packageNames) {
            String includeLine = String.format("include \"%s\"", packageName);
            String projectLine = String.format("project (\":%s\").projectDir = file(\"%s\")", packageName, packageName);
            includeLines.add(includeLine);
            projectLines.add(projectLine);
        }
        updateSettingIrtGradleFile(gitRepositoryPath, includeLines, projectLines);
    }

    /**
     * Same as the package variant, but each line names prefix and type folder, for example
     * "include \"P1:iflow-Flow1\"". Objects are expected to be of the five mapped types, otherwise
     * their lines contain "null". The input list is not deduplicated.
     */
    public void addArtifactsToSettingIrtGradleFile(List<TrackedObject> trackedObjects, Path gitRepositoryPath) throws IOException {
        List<String> includeLines = new ArrayList<>();
        List<String> projectLines = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            String packageName = trackedObject.getSwcName();
            String artifactName = trackedObject.getName();
            String prefix = OBJECT_TYPE_TO_PREFIX_MAP.get(trackedObject.getObjectType());
            TrackedObjectType objectType = trackedObject.getObjectType();
            String includeLine = String.format("include \"%s:%s-%s\"", packageName, prefix, artifactName);
            String projectLine = String.format(
                "project (\":%s:%s-%s\").projectDir = file(\"%s/%s/%s\")",
                packageName, prefix, artifactName, packageName, OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(objectType), artifactName
            );
            includeLines.add(includeLine);
            projectLines.add(projectLine);
        }
        updateSettingIrtGradleFile(gitRepositoryPath, includeLines, projectLines);
    }

    private void addArtifactToGitSynchronized(Git git, TrackedObject trackedObjectArtifact, CpiObjectModel cpiObjectModel, Agent agent, IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId) {
        // The lambda ignores both of its arguments and captures everything it needs, so the result
        // map and id only matter to addObjectToGitSynchronized.
        addObjectToGitSynchronized(
            (elem, synchronizedMap) -> addArtifactToGit(git, trackedObjectArtifact, cpiObjectModel, agent),
            cttSynchronizationResultMap, synchronizationId
        );
    }

    /**
     * The documentation report is built outside the synchronized call, so only the file write and
     * staging run inside it. When building fails, the error is logged and nothing is written. Only
     * the byte stream on the right of the returned pair is used.
     */
    public void buildIFlowDocumentationAndAddToGitSynchronized(Git git, TrackedObject trackedObject, Agent agent, IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId, boolean batchMode) {
        try {
            MutablePair<String, ByteArrayOutputStream> report =
                scenarioDocumentationService.buildScenarioDocumentation(new GenerateScenarioDocumentationReportRequest(trackedObject.getId(), null), trackedObject.getOrganizationId(), batchMode);
            addObjectToGitSynchronized(
                (elem, synchronizedMap) -> addIFlowDocumentationToGit(git, trackedObject, report.getRight().toByteArray(), agent),
                cttSynchronizationResultMap, synchronizationId
            );
        } catch (Exception ex) {
            log.error("Can't build IFlow documentation: ", ex);
        }
    }

    /**
     * Package counterpart of addArtifactToGitSynchronized, running addPackageToGit through the
     * same wrapper.
     */
    private void addPackageToGitSynchronized(Git git, TrackedObject trackedObjectDocument, PackageModel packageModel, Agent agent,
                                             IMap<String, CttSynchronizationResult> cttSynchronizationResultMap, String synchronizationId) {
        addObjectToGitSynchronized(
            (elem, synchronizedMap) -> addPackageToGit(git, trackedObjectDocument, packageModel, agent),
            cttSynchronizationResultMap, synchronizationId
        );
    }

    /**
     * Writes integration-package-info.xml into "<package>/" and stages that folder. Packages whose
     * displayed name starts with "Z_" are skipped. Any failure, including one passed on by the
     * metadata step, is logged with the package name.
     */
    private void addPackageToGit(Git git, TrackedObject trackedObjectDocument, PackageModel packageModel, Agent agent) {
        try {
            String packageName = trackedObjectDocument.getName();
            if (trackedObjectDocument.getDisplayedName().startsWith("Z_")) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path packageDirectoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", packageName));
            addPackageMetaDataToGitRepository(packageModel.getBundledModel(), agent, packageDirectoryPath);
            Path relativePathToPackageFolder = gitRepositoryPath.relativize(packageDirectoryPath);
            // JGit file patterns use forward slashes, so a relative path such as "P1\\" produced
            // on Windows is turned into "P1/".
            git
                .add()
                .addFilepattern(relativePathToPackageFolder.toString().replace("\\", "/"))
                .call();
        } catch (Exception ex) {
            log.error(String.format("Cannot update package %s in repository: ", trackedObjectDocument.getName()), ex);
        }
    }

    /**
     * Clears older files in the package folder first, passing the agent's ignore list, and then
     * writes the bundled model as pretty-printed UTF-8 XML.
     */
    private void addPackageMetaDataToGitRepository(byte[] bundledModel, Agent agent, Path trackedObjectDirectoryPath) throws IOException {
        Path pathToTrackedObjectFile = Paths.get(trackedObjectDirectoryPath.toString(), "integration-package-info.xml");
        try {
            deleteOldTrackedObjectFiles(
                agent.getDeserializedAdditionalData().getIgnoreFiles(),
                trackedObjectDirectoryPath,
                false
            );
            // Files.createFile throws if the file already exists, so this relies on the step above
            // having removed any earlier copy. If it throws, the catch below deletes whatever file
            // is at that path.
            File trackedObjectFile = Files.createFile(pathToTrackedObjectFile).toFile();
            String packageMetaData = new String(bundledModel, StandardCharsets.UTF_8);
            String packageMetaDataPrettyPrint = XMLUtils.prettyPrintXML(packageMetaData);
            FileUtils.writeByteArrayToFile(trackedObjectFile, packageMetaDataPrettyPrint.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // On any failure the half-written file is removed, and the error is passed on to the
            // caller.
            Files.deleteIfExists(pathToTrackedObjectFile);
            throw new IOException("Cannot write package metadata", ex);
        }
    }

    /**
     * Writes the bundled model into "<package>/<TypeFolder>/<artifact>/", pretty-prints the value
     * mapping file when there is one, adds gradle.properties to integration flows and stages the
     * folder. Names starting with "Garravan" and packages shown as "Z_..." are skipped before any
     * file is touched.
     */
    private void addArtifactToGit(Git git, TrackedObject trackedObjectArtifact, CpiObjectModel cpiObjectModel, Agent agent) {
        try {
            String artifactName = trackedObjectArtifact.getName();
            // Skip Garravan artifacts and artifacts of Z_ packages
            if (artifactName.startsWith("Garravan")
                || trackedObjectArtifact.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path artifactDirectoryPath = getArtifactDirectoryPath(trackedObjectArtifact, artifactName, gitRepositoryPath);
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                addTrackedObjectToGitRepository(
                    cpiObjectModel.getBundledModel(),
                    agent.getDeserializedAdditionalData().getIgnoreFiles(),
                    artifactName,
                    artifactDirectoryPath
                );
                // The cast is tied to the type check, so a VALUE_MAPPING object has to come with a
                // ValueMappingModel.
                if (TrackedObjectType.VALUE_MAPPING.equals(trackedObjectArtifact.getObjectType())) {
                    prettyPrintValueMappingContentFile((ValueMappingModel) cpiObjectModel, artifactDirectoryPath);
                }
            } else {
                // When business objects are skipped, only the empty folder is created, so that the
                // gradle.properties copy and the staging below still have a target.
                if (Files.notExists(artifactDirectoryPath)) {
                    Files.createDirectories(artifactDirectoryPath);
                }
            }
            // A failure in the gradle.properties step is logged on its own, so the folder is still
            // staged.
            try {
                if (TrackedObjectType.CPI_IFLOW.equals(trackedObjectArtifact.getObjectType())) {
                    addGradleIrtPropertiesFile(artifactDirectoryPath);
                }
            } catch (Exception ex) {
                log.error("Cannot add irt files in repository: ", ex);
            }
            Path relativePathToIFlowFolder = gitRepositoryPath.relativize(artifactDirectoryPath);
            git
                .add()
                .addFilepattern(relativePathToIFlowFolder.toString().replace("\\", "/"))
                .call();
        } catch (Exception ex) {
            log.error(String.format("Cannot update %s %s in repository: ", trackedObjectArtifact.getObjectType(), trackedObjectArtifact.getName()), ex);
        }
    }

    /**
     * Writes the report bytes as Documentation.xlsx in the artifact folder and stages only that
     * file. Files.write creates or truncates the file but not its folder, so a missing artifact
     * folder ends in the logged exception. When the agent skips business objects, nothing is
     * written or staged.
     */
    private void addIFlowDocumentationToGit(Git git, TrackedObject trackedObjectArtifact, byte[] payload, Agent agent) {
        try {
            String artifactName = trackedObjectArtifact.getName();
            // Skip Garravan artifacts and artifacts of Z_ packages
            if (artifactName.startsWith("Garravan")
                || trackedObjectArtifact.getDeserializedAdditionalData().getPackageDisplayedName().startsWith("Z_")) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path artifactDirectoryPath = getArtifactDirectoryPath(trackedObjectArtifact, artifactName, gitRepositoryPath);
            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                Path pathToDocumentationFile = Paths.get(artifactDirectoryPath.toString(), "Documentation.xlsx");
                Files.write(pathToDocumentationFile, payload);
                Path relativePathToDocumentationFile = gitRepositoryPath.relativize(pathToDocumentationFile);
                git
                    .add()
                    .addFilepattern(relativePathToDocumentationFile.toString().replace("\\", "/"))
                    .call();
            }
        } catch (Exception ex) {
            log.error(String.format("Cannot update Documentation.xlsx for %s in repository: ", trackedObjectArtifact.getName()), ex);
        }
    }

    /**
     * Example: package "P1", type CPI_IFLOW and artifact "Flow1" under "/repo" give
     * "/repo/P1/IntegrationFlow/Flow1". An unmapped type puts "null" in the middle part.
     */
    private Path getArtifactDirectoryPath(TrackedObject trackedObjectArtifact, String artifactName, Path gitRepositoryPath) {
        String packageName = trackedObjectArtifact.getSwcName();
        return Paths.get(
            gitRepositoryPath.toString(),
            String.format(
                "%s/%s/%s/",
                packageName,
                OBJECT_TYPE_TO_FOLDER_NAME_MAP.get(trackedObjectArtifact.getObjectType()),
                artifactName
            )
        );
    }

    /**
     * Overwrites the model file named on the left of the pair with the pretty-printed content on
     * the right. The options include WRITE and TRUNCATE_EXISTING but not CREATE, so the file must
     * already exist in the directory, otherwise NoSuchFileException is thrown.
     */
    private void prettyPrintValueMappingContentFile(ValueMappingModel cpiObjectModel, Path directoryPath) throws IOException {
        MutablePair<String, byte[]> modelFileNameAndContent = cpiObjectModel.getModelFileNameAndContent();
        String valueMappingMetaData = new String(modelFileNameAndContent.getRight(), StandardCharsets.UTF_8);
        String valueMappingMetaDataPrettyPrint = XMLUtils.prettyPrintXML(valueMappingMetaData);
        Path pathToTrackedObjectFile = Paths.get(directoryPath.toString(), modelFileNameAndContent.getLeft());
        Files.write(pathToTrackedObjectFile, valueMappingMetaDataPrettyPrint.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Set-based overload: keeps every line found in neither set and rewrites the whole file with
     * the platform line separator. append is false, so this is an overwrite.
     */
    private void deleteLinesFromSettingsIrtFile(File settingIrtFile, Set<String> includeLines, Set<String> projectLines) throws IOException {
        List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
        List<String> updatedLines = ListUtils.select(lines, line -> !includeLines.contains(line) && !projectLines.contains(line));
        FileUtils.writeLines(settingIrtFile, updatedLines, false);
    }

    /**
     * Single-pair overload with the same whole-line equality rule. Both named lines are removed
     * wherever they occur, including duplicates.
     */
    private void deleteLinesFromSettingsIrtFile(File settingIrtFile, String includeLine, String projectLine) throws IOException {
        List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
        List<String> updatedLines = ListUtils.select(lines, line -> !line.equals(includeLine) && !line.equals(projectLine));
        FileUtils.writeLines(settingIrtFile, updatedLines, false);
    }

    /**
     * Copies the per-flow template only when gradle.properties is missing, so an existing file,
     * edited or not, is left as it is. The try-with-resources closes the template stream even when
     * the copy fails.
     */
    private void addGradleIrtPropertiesFile(Path iFlowDirectoryPath) throws IOException {
        Path gradleIrtPropertiesPath = Paths.get(iFlowDirectoryPath.toString(), "gradle.properties");
        if (!Files.exists(gradleIrtPropertiesPath)) {
            try (InputStream inputStream = gradleIrtTemplateForEachIflowPropertiesResource.getInputStream()) {
                Files.copy(inputStream, gradleIrtPropertiesPath);
            }
        }
    }
}
