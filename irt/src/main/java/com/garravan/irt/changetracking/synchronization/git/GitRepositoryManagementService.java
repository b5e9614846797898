/*
 * Keeps the files of a local git working tree in step with tracked objects: it copies template
 * resources in and stages them, replaces an object's folder with the contents of a zipped model,
 * and appends settings and connection values to Gradle files. Subclasses call these helpers.
 * initializeGitFiles comes first, since it recreates the properties file that
 * addConnectionProperties then appends to. The deletion helpers walk directories deepest-first so
 * that directories are already empty when their turn comes. Work on a shared synchronization
 * result is funnelled through a Hazelcast lock keyed by synchronization id.
 */
package com.garravan.irt.changetracking.synchronization.git;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.GitIntegrationService;
import com.hazelcast.map.IMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.core.io.Resource;
import org.zeroturnaround.zip.ZipUtil;

@Slf4j
public abstract class GitRepositoryManagementService {

    protected final GitIntegrationService gitIntegrationService;

    public GitRepositoryManagementService(
        GitIntegrationService gitIntegrationService
    ) {
        this.gitIntegrationService = gitIntegrationService;
    }

    protected void copyFileToGitRepository(
        Path directoryPath,
        Git git,
        Resource resourceToCopy,
        String newFileName
    ) throws IOException, GitAPIException {
        // The old file is removed first because Files.copy without REPLACE_EXISTING throws
        // FileAlreadyExistsException when the target exists.
        Path newFilePath = Paths.get(directoryPath.toString(), newFileName);
        Files.deleteIfExists(newFilePath);
        try (InputStream inputStream = resourceToCopy.getInputStream()) {
            Files.copy(inputStream, newFilePath);
        }
        // The pattern is the bare file name, which JGit resolves against the working tree root, so
        // the staged path matches the copied file only when directoryPath is that root.
        git
            .add()
            .addFilepattern(newFileName)
            .call();
    }

    protected void copyFolderToGitRepository(
        Path directoryPath,
        Git git,
        Resource resourceToCopy,
        String newFolderName
    ) throws IOException, GitAPIException {
        // A resource URL whose path ends in a separator is taken to be a folder: only an empty
        // directory is created, and nothing is copied or staged for it; any other resource is
        // copied as a single file named newFolderName.
        String fullFilePath = resourceToCopy.getURL().getFile();
        if (fullFilePath.endsWith("/") || fullFilePath.endsWith("\\")) {
            Path newFolderPath = Paths.get(directoryPath.toString(), newFolderName);
            Files.createDirectories(newFolderPath);
        } else {
            copyFileToGitRepository(directoryPath, git, resourceToCopy, newFolderName);
        }
    }

    protected Path initializeGitFiles(
        Path directoryPath,
        Git git,
        String gradleIrtPropertiesFileName,
        Resource buildIrtTemplateGradleResource,
        Resource settingsIrtTemplateGradleResource,
        Resource gitignoreIrtTemplateResource
    ) throws IOException, GitAPIException {
        // When missing, an empty settings file is created and staged; the template copy below then
        // replaces it and stages it again.
        String settingsIrtGradleFileName = "settings-irt.gradle";
        Path settingIrtGradleFilePath = Paths.get(directoryPath.toString(), settingsIrtGradleFileName);
        if (!Files.exists(settingIrtGradleFilePath)) {
            Files.createFile(settingIrtGradleFilePath);
            git
                .add()
                .addFilepattern(settingsIrtGradleFileName)
                .call();
        }
        //build-irt.gradle
        copyFileToGitRepository(directoryPath, git, buildIrtTemplateGradleResource, "build-irt.gradle");
        //.gitignore-irt
        copyFileToGitRepository(directoryPath, git, gitignoreIrtTemplateResource, ".gitignore-irt");
        //settings-irt.gradle
        copyFileToGitRepository(directoryPath, git, settingsIrtTemplateGradleResource, "settings-irt.gradle");
        //gradle-irt.properties is recreated empty
        Path gradleIrtPropertiesFilePath = Paths.get(directoryPath.toString(), gradleIrtPropertiesFileName);
        // Deleting and then creating leaves a zero-length file whatever was there before, so the
        // appends in addConnectionProperties start from nothing.
        Files.deleteIfExists(gradleIrtPropertiesFilePath);
        Files.createFile(gradleIrtPropertiesFilePath);
        return gradleIrtPropertiesFilePath;
    }

    protected void addObjectToGitSynchronized(
        HazelcastUtils.CallbackWithTheMapArgument<CttSynchronizationResult> callbackToProcess,
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        String synchronizationId
    ) {
        // The callback runs under the lock for the synchronizationId key of the map. It waits up
        // to 5 minutes, and the two formatted messages cover a lock that is not obtained in time
        // and an interrupted wait.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            cttSynchronizationResultMap,
            synchronizationId,
            callbackToProcess,
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for cttSynchronizationResultMap key %s while doing addObjectToGitSynchronized. Time elapsed.", synchronizationId),
            String.format("Interrupted exception occurred while while doing addObjectToGitSynchronized. synchronizationId: %s.", synchronizationId)
        );
    }

    protected void addTrackedObjectToGitRepository(
        byte[] bundledModel,
        Set<String> ignoreFiles,
        String trackedObjectName,
        Path trackedObjectDirectoryPath
    ) throws IOException {
        // The archive goes to a temporary file with trackedObjectName as its prefix, because
        // ZipUtil unpacks from a file rather than from a byte array.
        Path pathToTrackedObjectZipArchive = Files.createTempFile(trackedObjectName, ".zip");
        File trackedObjectZipArchiveFile = pathToTrackedObjectZipArchive.toFile();

        try {
            // Old files are cleared before unpacking so that files dropped from the new model do
            // not survive; entries named in ignoreFiles are kept.
            deleteOldTrackedObjectFiles(ignoreFiles, trackedObjectDirectoryPath, true);
            FileUtils.writeByteArrayToFile(trackedObjectZipArchiveFile, bundledModel);
            ZipUtil.unpack(trackedObjectZipArchiveFile, trackedObjectDirectoryPath.toFile());
        } finally {
            // Runs even when writing or unpacking throws, so the temporary archive never outlives
            // the call.
            Files.deleteIfExists(pathToTrackedObjectZipArchive);
        }
    }

    //passes the http/https system properties and connection settings to the Gradle build
    protected void addConnectionProperties(
        Path gradleIrtPropertiesFilePath,
        HttpClientsFactory httpClientsFactory
    ) throws IOException {
        // Only system properties whose keys start with "http." or "https." are forwarded, each as
        // " -Dkey=value". With http.proxyHost=h set the line is "org.gradle.jvmargs=
        // -Dhttp.proxyHost=h"; with no such property it is just "org.gradle.jvmargs=".
        StringBuilder jvmArgsBuilder = new StringBuilder("org.gradle.jvmargs=");
        Properties properties = System.getProperties();
        for (Object propertyKey : properties.keySet()) {
            // Properties can hold non-String keys, which are skipped here.
            if (propertyKey instanceof String) {
                String propertyKeyString = (String) propertyKey;
                if (propertyKeyString.startsWith("http.") || propertyKeyString.startsWith("https.")) {
                    jvmArgsBuilder
                        .append(" -D")
                        .append(propertyKeyString)
                        .append("=")
                        .append(properties.getProperty(propertyKeyString));
                }
            }
        }
        jvmArgsBuilder.append("\n");
        Files.write(gradleIrtPropertiesFilePath, jvmArgsBuilder.toString().getBytes(), StandardOpenOption.APPEND);

        // Each connection setting is appended as its own key=value line after the jvmargs line;
        // the values come from the factory's getters through %s, so a null is written as "null".
        Files.write(
            gradleIrtPropertiesFilePath,
            String
                .format("connectionSettings.useProxyForConnections=%s\n", httpClientsFactory.isUseProxyForConnections())
                .getBytes(),
            StandardOpenOption.APPEND
        );
        Files.write(
            gradleIrtPropertiesFilePath,
            String
                .format("connectionSettings.connectionRequestTimeout=%s\n", httpClientsFactory.getConnectionRequestTimeout())
                .getBytes(),
            StandardOpenOption.APPEND
        );
        Files.write(
            gradleIrtPropertiesFilePath,
            String
                .format("connectionSettings.connectTimeout=%s\n", httpClientsFactory.getConnectTimeout())
                .getBytes(),
            StandardOpenOption.APPEND
        );
        Files.write(
            gradleIrtPropertiesFilePath,
            String
                .format("connectionSettings.socketTimeout=%s\n", httpClientsFactory.getSocketTimeout())
                .getBytes(),
            StandardOpenOption.APPEND
        );
        Files.write(
            gradleIrtPropertiesFilePath,
            String
                .format("connectionSettings.sapAirKey=%s\n", httpClientsFactory.getSapAirKey())
                .getBytes(),
            StandardOpenOption.APPEND
        );
    }


    /**
     * The paths under the directory, down to maxDepth and the directory itself included, in reverse
     * order: children come before their parents, so each directory is empty when its turn comes.
     */
    protected static List<Path> pathsDeepestFirst(Path directoryPath, int maxDepth) throws IOException {
        // The walk stream holds open directory handles, so it is closed by try-with-resources once
        // the list is collected.
        try (Stream<Path> walk = Files.walk(directoryPath, maxDepth)) {
            // Paths compare by name, and a parent sorts before its children; reversed, [d, d/x,
            // d/x/f] becomes [d/x/f, d/x, d].
            return walk
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toList());
        }
    }

    protected void deleteOldTrackedObjectFiles(
        Set<String> ignoreFiles,
        Path trackedObjectDirectoryPath,
        boolean deleteTrackedObjectDirectoryPath
    ) throws IOException {
        // Each ignored name is resolved against the object directory, so it can name a file or
        // folder below it.
        List<Path> pathsToInclude = new ArrayList<>();
        for (String fileNameToExclude : ignoreFiles) {
            pathsToInclude.add(Paths.get(trackedObjectDirectoryPath.toString(), fileNameToExclude));
        }
        // The directory is created when missing because Files.walk throws on a start path that
        // does not exist.
        if (!Files.exists(trackedObjectDirectoryPath)) {
            Files.createDirectories(trackedObjectDirectoryPath);
        }
        // A directory that is deleted with its object is walked to the bottom; otherwise depth 1
        // visits only the directory itself and its direct children, so the folders of other
        // objects inside it stay. Reverse ordering puts the children before their directory, so
        // each directory can be deleted once it is empty.
        List<Path> sourceFolderPaths = pathsDeepestFirst(trackedObjectDirectoryPath, deleteTrackedObjectDirectoryPath ? Integer.MAX_VALUE : 1);
        for (Path path : sourceFolderPaths) {
            // The object directory itself is deleted only when the flag is set; its contents are
            // always candidates.
            boolean needToDelete = deleteTrackedObjectDirectoryPath || !trackedObjectDirectoryPath.equals(path);
            for (Path pathToInclude : pathsToInclude) {
                // A path is kept when its text contains an ignored path's text, so everything
                // beneath an ignored folder stays as well.
                if (path.toString().contains(pathToInclude.toString())) {
                    needToDelete = false;
                    break;
                }
            }
            if (needToDelete) {
                // A directory is deleted only if it is empty, so one that holds a kept file stays.
                if (!Files.isDirectory(path) || path.toFile().list() != null && path.toFile().list().length == 0) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    protected void updateSettingIrtGradleFile(Path gitRepositoryPath, List<String> includeLines, List<String> projectLines) throws IOException {
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }
        // Working copies are made so the caller's lists are untouched; a line already in the file
        // is replaced by null in its list instead of removed, which keeps include and project
        // entries paired by index.
        List<String> includeLineNew = new ArrayList<>(includeLines);
        List<String> projectLineNew = new ArrayList<>(projectLines);
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                int index = includeLineNew.indexOf(currentLine);
                if (index > -1) {
                    includeLineNew.set(index, null);
                }
                index = projectLineNew.indexOf(currentLine);
                if (index > -1) {
                    projectLineNew.set(index, null);
                }
            }
        }
        // Each index gives one block ending in a blank line, holding whichever of the pair is
        // still missing. With include [A, B], project [P, Q] and a file already holding A and Q,
        // the text appended is "P\n\nB\n\n".
        String newLines = IntStream.range(0, Math.min(includeLineNew.size(), projectLineNew.size()))
            .mapToObj(index -> {
                if (includeLineNew.get(index) == null) {
                    return projectLineNew.get(index) == null ? "" : String.format("%s\n\n", projectLineNew.get(index));
                } else if (projectLineNew.get(index) == null) {
                    return String.format("%s\n\n", includeLineNew.get(index));
                } else {
                    return String.format("%s\n%s\n\n", includeLineNew.get(index), projectLineNew.get(index));
                }
            })
            .collect(Collectors.joining());
        // Appending leaves lines already in the file where they are, so calling again with the
        // same lines adds nothing.
        Files.write(path, newLines.getBytes(), StandardOpenOption.APPEND);
    }

    protected void updateSettingIrtGradleFile(
        Path gitRepositoryPath,
        String includeLine,
        String projectLine
    ) throws IOException {
        // Scans the whole file for exact line matches and then appends only what is missing: the
        // include line with one newline, and the project line followed by a blank line.
        boolean includeLineFound = false;
        boolean projectLineFound = false;
        Path path = Paths.get(gitRepositoryPath.toString(), "settings-irt.gradle");
        if (!Files.exists(path)) {
            Files.createFile(path);
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                if (currentLine.equals(includeLine)) {
                    includeLineFound = true;
                } else if (currentLine.equals(projectLine)) {
                    projectLineFound = true;
                }
            }
        }
        if (!includeLineFound) {
            includeLine = String.format("%s\n", includeLine);
            Files.write(path, includeLine.getBytes(), StandardOpenOption.APPEND);
        }
        if (!projectLineFound) {
            projectLine = String.format("%s\n\n", projectLine);
            Files.write(path, projectLine.getBytes(), StandardOpenOption.APPEND);
        }
    }

}
