/*
 * Stores API Management objects, namely API proxies and key value maps, in a Git working tree
 * through JGit. initializeGitApiManagementRepository prepares a new repository with template
 * Gradle files and a properties file that describes the agent. For each synchronized object,
 * addApiManagementObjectToGitSynchronized hands the write to the inherited
 * addObjectToGitSynchronized together with the Hazelcast result map and synchronization id; the
 * write puts the object into a folder named after it, registers that folder as a Gradle subproject
 * in settings-irt.gradle and stages it. deleteFolderFromGitRepository removes the folder and the
 * settings entry again, and all three writers log failures instead of throwing them.
 */
package com.garravan.irt.changetracking.synchronization.git;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiManagementObjectModel;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.GitIntegrationService;
import com.hazelcast.map.IMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class ApiManagementGitRepositoryManagementService extends GitRepositoryManagementService {

    private static final Logger log = LoggerFactory.getLogger(ApiManagementGitRepositoryManagementService.class);

    /**
     * Passed to the inherited addConnectionProperties when the properties file is initialized.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final Resource buildIrtTemplateGradleResource;
    private final Resource settingsIrtTemplateGradleResource;
    private final Resource gitignoreIrtTemplateResource;
    /**
     * Objects whose names start with this prefix, Z_ unless configured, are never written to Git
     * by either add method.
     */
    private final String virtualObjectPrefix;

    public ApiManagementGitRepositoryManagementService(GitIntegrationService gitIntegrationService,
                                                       @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                                       @Value("classpath:git-repository-files/api-management/build-irt-template.gradle") Resource buildIrtTemplateGradleResource,
                                                       @Value("classpath:git-repository-files/api-management/settings-irt-template.gradle") Resource settingsIrtTemplateGradleResource,
                                                       @Value("classpath:git-repository-files/api-management/.gitignore-irt-template") Resource gitignoreIrtTemplateResource,
                                                       @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String virtualObjectPrefix) {
        super(gitIntegrationService);
        this.httpClientsFactory = httpClientsFactory;
        this.buildIrtTemplateGradleResource = buildIrtTemplateGradleResource;
        this.settingsIrtTemplateGradleResource = settingsIrtTemplateGradleResource;
        this.gitignoreIrtTemplateResource = gitignoreIrtTemplateResource;
        this.virtualObjectPrefix = virtualObjectPrefix;
    }

    /**
     * Precondition: initializeGitFiles must return a path to a file that already exists, because
     * every write below uses APPEND without CREATE and would throw NoSuchFileException otherwise.
     */
    public void initializeGitApiManagementRepository(Path directoryPath, Agent agent, Git git) throws IOException, GitAPIException {
        final String gradleIrtPropertiesFileName = "gradle-irt.properties";
        Path gradleIrtPropertiesFilePath = initializeGitFiles(directoryPath, git, gradleIrtPropertiesFileName, buildIrtTemplateGradleResource, settingsIrtTemplateGradleResource, gitignoreIrtTemplateResource);

        // Lines are appended one by one as key=value pairs; the username, password, client id and
        // client secret keys are written with empty values.
        Files.write(gradleIrtPropertiesFilePath, String.format("apiManagementUrl=%s\n", agent.getUrl()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "apiManagementUsername=\n".getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "apiManagementPassword=\n".getBytes(), StandardOpenOption.APPEND);
        // Unlike the two URL lines, cloud platform type and authentication type are not defaulted,
        // so String.format writes a null value as the text null.
        Files.write(gradleIrtPropertiesFilePath, String.format("cloudPlatformType=%s\n", agent.getDeserializedAdditionalData().getCloudPlatformType()).getBytes(), StandardOpenOption.APPEND);
        // defaultIfBlank turns a null or blank OAuth URL into an empty value, giving
        // oauthTokenUrl= rather than oauthTokenUrl=null.
        Files.write(gradleIrtPropertiesFilePath, String.format("oauthTokenUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getOauthUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("authenticationType=%s\n", agent.getDeserializedAdditionalData().getAuthenticationType()).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, String.format("publicApiUrl=%s\n", StringUtils.defaultIfBlank(agent.getDeserializedAdditionalData().getPublicApiUrl(), "")).getBytes(), StandardOpenOption.APPEND);
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientId=\n".getBytes(), StandardOpenOption.APPEND);
        // The second newline leaves a blank line between these keys and the connection properties
        // appended next.
        Files.write(gradleIrtPropertiesFilePath, "publicApiClientSecret=\n\n".getBytes(), StandardOpenOption.APPEND);

        addConnectionProperties(gradleIrtPropertiesFilePath, httpClientsFactory);

        // Stages the properties file by its name relative to the root of the work tree.
        git.add()
            .addFilepattern(gradleIrtPropertiesFileName)
            .call();
    }

    public void addApiManagementObjectToGitSynchronized(Git git,
                                                        TrackedObject trackedObject,
                                                        LoadedApiManagementObjectResult loadedApiManagementObjectResult,
                                                        Agent agent,
                                                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
                                                        String synchronizationId) {
        // Returns before anything is written, so an encrypted key value map gets no folder, no
        // settings entry and no staging.
        if (TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(trackedObject.getObjectType())) {
            //encrypted key value maps are not added to Git
            return;
        }
        // The lambda ignores its two arguments and only chooses the writer: API_PROXY goes to
        // addApiProxyToGit, and every other type, such as a plain key value map, goes to
        // addKeyValueMapToGit.
        addObjectToGitSynchronized((cttSynchronizationResult, synchronizedMap) -> {
            if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                addApiProxyToGit(git, trackedObject, loadedApiManagementObjectResult.getApiManagementObjectModel(), agent);
            } else {
                addKeyValueMapToGit(git, trackedObject, loadedApiManagementObjectResult.getApiManagementObjectModel(), agent);
            }
        }, cttSynchronizationResultMap, synchronizationId);
    }

    /**
     * Removes an object's folder and its two lines in settings-irt.gradle; nothing is staged here,
     * and any error is logged rather than thrown.
     */
    public void deleteFolderFromGitRepository(Git git, TrackedObject trackedObject, Agent agent) {
        try {
            String apiManagementObjectName = trackedObject.getName();
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());

            // Paths.get drops the trailing slash, so for an object named Orders this is the Orders
            // folder directly under the work tree.
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", apiManagementObjectName));
            // A missing folder ends the method at once, so in that case the settings lines are
            // left in place as well.
            if (Files.notExists(directoryPath)) {
                return;
            }
            //files of an API proxy are kept if business objects are not synchronized in Git
            if (!TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType()) || !agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                // Deepest paths come first so that each directory is already empty when its turn
                // comes; Files.deleteIfExists throws DirectoryNotEmptyException on a directory
                // that still has entries.
                for (Path path : pathsDeepestFirst(directoryPath, Integer.MAX_VALUE)) {
                    Files.deleteIfExists(path);
                }
            }

            //deleting entry from settings-irt.gradle
            Path settingIrtPath = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
            // Without settings-irt.gradle, only the folder removal above takes place.
            if (Files.exists(settingIrtPath)) {
                File settingIrtFile = settingIrtPath.toFile();
                String includeLine;
                String projectLine;
                // Example for a proxy named Orders: the lines removed are include
                // "apiproxy-Orders" and project (":apiproxy-Orders").projectDir = file("Orders");
                // key value maps use the keyvaluemap- prefix instead.
                if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                    includeLine = String.format("include \"apiproxy-%s\"", apiManagementObjectName);
                    projectLine = String.format("project (\":apiproxy-%s\").projectDir = file(\"%s\")", apiManagementObjectName, apiManagementObjectName);
                } else {
                    includeLine = String.format("include \"keyvaluemap-%s\"", apiManagementObjectName);
                    projectLine = String.format("project (\":keyvaluemap-%s\").projectDir = file(\"%s\")", apiManagementObjectName, apiManagementObjectName);
                }
                List<String> lines = FileUtils.readLines(settingIrtFile, "UTF-8");
                // Lines are dropped only on an exact match, so a copy with extra spaces stays,
                // while every exact duplicate is removed.
                List<String> updatedLines = ListUtils.select(lines, line -> !line.equals(includeLine) && !line.equals(projectLine));
                // false overwrites the file with the kept lines, each ended by the system line
                // separator.
                FileUtils.writeLines(settingIrtFile, updatedLines, false);
            }
        } catch (Exception ex) {
            log.error("Cannot delete folder from repository: ", ex);
        }
    }

    /**
     * Writes a proxy's bundled model into its folder, registers the folder in settings-irt.gradle
     * and stages it.
     */
    private void addApiProxyToGit(Git git, TrackedObject apiProxy, ApiManagementObjectModel apiManagementObjectModel, Agent agent) {
        try {
            String objectName = apiProxy.getName();
            // With the default prefix, a name such as Z_Orders returns here before any file,
            // settings line or staging.
            if (objectName.startsWith(virtualObjectPrefix)) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", objectName));

            if (!agent.getDeserializedAdditionalData().isSkipSynchronizationOfBusinessObjectsInGit()) {
                //business objects are added only if their synchronization in Git isn't skipped

                addTrackedObjectToGitRepository(
                    apiManagementObjectModel.getBundledModel(),
                    agent.getDeserializedAdditionalData().getIgnoreFiles(),
                    objectName,
                    directoryPath
                );
            } else {
                // When synchronization of business objects is skipped, existing files in the
                // folder are not touched; the folder is only created if it is missing.
                if (Files.notExists(directoryPath)) {
                    Files.createDirectories(directoryPath);
                }
            }

            // This inner catch logs a settings update failure so that the folder is still staged.
            try {
                String includeLine = String.format("include \"apiproxy-%s\"", objectName);
                String projectLine = String.format("project (\":apiproxy-%s\").projectDir = file(\"%s\")", objectName, objectName);

                // These two lines must stay identical to the ones deleteFolderFromGitRepository
                // builds, because removal matches them by exact equality.
                updateSettingIrtGradleFile(gitRepositoryPath, includeLine, projectLine);
            } catch (Exception ex) {
                log.error("Cannot add/update irt files in repository: ", ex);
            }

            // relativize gives the folder relative to the work tree, for example Orders;
            // backslashes become slashes because JGit file patterns use forward slashes, and a
            // folder pattern stages every file under it.
            Path relativePathToApiProxyFolder = gitRepositoryPath.relativize(directoryPath);
            git.add()
                .addFilepattern(relativePathToApiProxyFolder.toString().replace("\\", "/"))
                .call();
        } catch (Exception ex) {
            log.error("Cannot update file in repository: ", ex);
        }
    }

    /**
     * Writes a key value map's bundled model as a JSON file in a folder of the same name,
     * registers the folder as a keyvaluemap- subproject and stages it.
     */
    private void addKeyValueMapToGit(Git git, TrackedObject keyValueMap, ApiManagementObjectModel apiManagementObjectModel, Agent agent) {
        try {
            String objectName = keyValueMap.getName();
            // Same virtual-prefix rule as for proxies: such a map is not written, registered or
            // staged.
            if (objectName.startsWith(virtualObjectPrefix)) {
                return;
            }
            Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
            Path directoryPath = Paths.get(gitRepositoryPath.toString(), String.format("%s/", objectName));

            // Example: a map named Rates is written to Rates/Rates.json under the work tree.
            Path pathToTrackedObjectFile = Paths.get(directoryPath.toString(), String.format("%s.json", objectName));
            // If deleting or writing fails, the partial file is removed and the error is passed on
            // to the outer catch, which logs it. Staging is then skipped.
            try {
                // Old files are cleared first because Files.createFile neither replaces an
                // existing file nor creates missing parent folders, so it throws unless the JSON
                // is gone and the folder exists.
                deleteOldTrackedObjectFiles(agent.getDeserializedAdditionalData().getIgnoreFiles(), directoryPath, false);
                File trackedObjectFile = Files.createFile(pathToTrackedObjectFile).toFile();
                FileUtils.writeByteArrayToFile(trackedObjectFile, apiManagementObjectModel.getBundledModel());
            } catch (Exception ex) {
                Files.deleteIfExists(pathToTrackedObjectFile);
                throw ex;
            }
            // As for proxies, a settings failure is only logged and staging still runs, and the
            // two lines must match those removed in deleteFolderFromGitRepository.
            try {
                String includeLine = String.format("include \"keyvaluemap-%s\"", objectName);
                String projectLine = String.format("project (\":keyvaluemap-%s\").projectDir = file(\"%s\")", objectName, objectName);

                updateSettingIrtGradleFile(gitRepositoryPath, includeLine, projectLine);
            } catch (Exception ex) {
                log.error("Cannot add/update irt files in repository: ", ex);
            }
            // Stages the whole folder, with the path made relative and slash-separated as in
            // addApiProxyToGit.
            Path relativePathToApiProxyFolder = gitRepositoryPath.relativize(directoryPath);
            git.add()
                .addFilepattern(relativePathToApiProxyFolder.toString().replace("\\", "/"))
                .call();
        } catch (Exception ex) {
            // A staging error from JGit also ends here and is only logged, so the caller is not
            // told that the map was left unstaged.
            log.error("Cannot update file in repository: ", ex);
        }
    }
}
