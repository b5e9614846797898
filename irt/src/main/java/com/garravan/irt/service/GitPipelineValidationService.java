/*
 * Reports whether a Git pipeline validated an integration flow, by reading a
 * pipeline-validation.txt file in the agent's repository. The public entry point loads the tracked
 * object and its agent and checks the organization. The second overload fetches the agent's
 * working copy and reads the file from the remote-tracking branch. It then scans the file for exit
 * codes. The outcome is VALIDATION_DISABLED, FILE_NOT_FOUND, SUCCESS or ERROR, and any exception
 * along the way becomes an ApplicationException.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.IrtCipher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GitPipelineValidationService implements GitPipelineValidationServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(GitPipelineValidationService.class);

    /**
     * Captures the text after each Exit code: marker; \d* also matches no digits at all, which
     * yields an empty group.
     */
    private static final Pattern EXIT_CODE_PATTERN = Pattern.compile("Exit code: (\\d*)");

    private final TrackedObjectDao trackedObjectDao;

    private final AgentDao agentDao;

    private final GitIntegrationService gitIntegrationService;

    public GitPipelineValidationResult getPipelineValidationResult(
        String trackedObjectId,
        String organizationId
    ) {
        log.debug("#getPipelineValidationResult(String trackedObjectId, String organizationId): {}, {}", trackedObjectId, organizationId);

        boolean batchMode = false;
        TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);
        Agent agent = agentDao.getById(trackedObject.getAgentId(), batchMode);
        // A missing agent and an agent of another organization both give the same not-found error,
        // so a caller cannot tell the two apart.
        if (agent == null || !Objects.equals(agent.getOrganizationId(), organizationId)) {
            throw new ApplicationException(String.format("Cannot find tracked object by id %s", trackedObjectId));
        }

        return getPipelineValidationResult(agent, trackedObject);
    }

    public GitPipelineValidationResult getPipelineValidationResult(
        Agent agent,
        TrackedObject iflowTrackedObject
    ) {
        log.debug("#getPipelineValidationResult(Agent agent, TrackedObject iflowTrackedObject): {}, {}", agent, iflowTrackedObject);

        // Returns before any Git access when the agent does not integrate with pipelines.
        if (!agent.getDeserializedAdditionalData().isIntegrateWithGitPipelines()) {
            return new GitPipelineValidationResult(GitPipelineValidationResult.Status.VALIDATION_DISABLED);
        }

        try {
            // The folder must already hold a repository. defineRepoDirectoryPath only creates an
            // empty folder, and Git.open on that fails, which ends in the ApplicationException
            // below.
            Path repoDirectoryPath = gitIntegrationService.defineRepoDirectoryPath(agent);

            File directory = repoDirectoryPath.toFile();

            Repository repository;

            // Only a fetch is done, so the working tree stays as it is; the file is read from the
            // origin ref below.
            try (Git git = Git.open(directory)) {
                repository = git.getRepository();

                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(
                    agent.getDeserializedAdditionalData().getGitUsername(),
                    IrtCipher.decrypt(agent.getDeserializedAdditionalData().getGitPassword())
                );

                FetchCommand fetchCommand = git
                    .fetch()
                    .setCredentialsProvider(credentialsProvider);
                // The fetch refreshes origin/<branch>, which is where the file is read from, so
                // the newest remote version is seen without a pull.
                fetchCommand.call();

                String pipelineValidationFilePath =
                    String.format(
                        "%s/IntegrationFlow/%s/pipeline-validation.txt",
                        iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
                        iflowTrackedObject.getName()
                    );
                String branch = String.format("origin/%s", agent.getDeserializedAdditionalData().getBranchName());

                // Git's branch:path revision syntax needs forward slashes. For example, branch
                // main, package Pkg and flow Flow1 resolve
                // origin/main:Pkg/IntegrationFlow/Flow1/pipeline-validation.txt.
                String branchAndPath = branch + ":" + pipelineValidationFilePath.replace("\\", "/");
                ObjectId objectId = repository.resolve(branchAndPath);
                // A null id means the branch or the file is absent after the fetch.
                if (objectId == null) {
                    log.debug("File {} is not found", branchAndPath);
                    return new GitPipelineValidationResult(GitPipelineValidationResult.Status.FILE_NOT_FOUND);
                }
                ObjectLoader objectLoader = repository.open(objectId);
                if (objectLoader == null) {
                    log.debug("File {} is not found", branchAndPath);
                    return new GitPipelineValidationResult(GitPipelineValidationResult.Status.FILE_NOT_FOUND);
                }
                String pipelineValidationContent = new String(objectLoader.getBytes(), StandardCharsets.UTF_8);
                // Starts true, so a file with no Exit code lines counts as SUCCESS.
                boolean allExitCodesAreEqualToZero = true;
                Matcher matcher = EXIT_CODE_PATTERN.matcher(pipelineValidationContent);
                while (matcher.find()) {
                    String exitCodeString = matcher.group(1);
                    // Compared as text, so Exit code: 2, an empty code and even Exit code: 00 all
                    // give ERROR; the scan stops at the first such match.
                    if (!"0".equals(exitCodeString)) {
                        allExitCodesAreEqualToZero = false;
                        break;
                    }
                }
                // The full file content is returned with the status in both cases.
                return new GitPipelineValidationResult(
                    allExitCodesAreEqualToZero
                        ? GitPipelineValidationResult.Status.SUCCESS
                        : GitPipelineValidationResult.Status.ERROR,
                    pipelineValidationContent
                );
            }
        } catch (Exception ex) {
            // Every exception, Git and I/O ones included, is logged with its stack and rethrown as
            // an ApplicationException that carries only its message.
            log.error("Can't get pipeline validation result: ", ex);
            throw new ApplicationException(String.format("Can't get pipeline validation result: %s", ExceptionUtils.getMessage(ex)));
        }
    }

    public GitPipelineValidationService(
        final TrackedObjectDao trackedObjectDao,
        final AgentDao agentDao,
        final GitIntegrationService gitIntegrationService
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
        this.gitIntegrationService = gitIntegrationService;
    }

}
