/*
 * Prepares and updates local Git working copies for agents using JGit. defineRepoDirectoryPath
 * picks the repository folder and creates it. cloneOrPullRepository opens or clones the repository
 * there and checks out the agent's branch, and commitAndPush commits tracked changes and pushes
 * them. Credentials for clone, pull and push come from the agent's additional data, with the
 * password decrypted by IrtCipher just before use. The Git handle returned by
 * cloneOrPullRepository stays open: the caller owns it, passes it to commitAndPush and must close
 * it.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.util.IrtCipher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotAdvertisedException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.stereotype.Service;

@Service
public class GitIntegrationService {

    private static final Logger log = LoggerFactory.getLogger(GitIntegrationService.class);

    private final ResourceLoader resourceLoader;

    /**
     * Compared with DeploymentType.ON_PREMISE to choose the repository folder layout.
     */
    private final String deploymentType;

    /**
     * Base folder for layouts other than on-premise; it defaults to empty, which makes those paths
     * relative to the working directory.
     */
    private final String gitRepositoryPath;

    public GitIntegrationService(
        ResourceLoader resourceLoader,
        @Value("${irt.deployment-type}") String deploymentType,
        @Value("${irt.git-integration.repository-path:}") String gitRepositoryPath
    ) {
        this.resourceLoader = resourceLoader;
        this.deploymentType = deploymentType;
        this.gitRepositoryPath = gitRepositoryPath;
    }

    /**
     * Opening the folder first reuses an existing repository. If Git.open fails with IOException,
     * as it does for the empty folder defineRepoDirectoryPath creates, the repository is cloned
     * instead. The configured branch is then checked out in one of three ways, tried in order.
     */
    public Git cloneOrPullRepository(Path directoryPath, Agent.AdditionalData deserializedAdditionalData) throws GitAPIException, IOException {
        File directory = directoryPath.toFile();
        UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(
            deserializedAdditionalData.getGitUsername(),
            IrtCipher.decrypt(deserializedAdditionalData.getGitPassword())
        );

        Git git;
        try {
            git = Git.open(directory);
        } catch (IOException e) {
            git = Git.cloneRepository()
                .setURI(deserializedAdditionalData.getGitRemoteUrl())
                .setCredentialsProvider(credentialsProvider)
                .setDirectory(directory)
                .call();

            // an empty remote repository has no HEAD yet
            Ref headRef = git.getRepository().findRef("HEAD");
            if (headRef == null || headRef.getObjectId() == null) {
                // The commit gives the repository a first commit, so the branch creation and
                // checkout below have a commit to start from.
                git.commit()
                    .setAuthor("IRT", "dev@mail.example")
                    .setCommitter("IRT", "dev@mail.example")
                    .setMessage("Initial commit for HEAD init")
                    .call();
            }
        }

        try {
            // ListMode.ALL returns local and remote-tracking refs under their full names, such as
            // refs/heads/main and refs/remotes/origin/main.
            List<Ref> branches = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            boolean branchFound = false;
            for (Ref branch : branches) {
                // First choice is an existing local branch, matched either by the configured name
                // as given or under refs/heads/; it is checked out and pulled.
                if (branch.getName().equals(deserializedAdditionalData.getBranchName()) || branch.getName().equals(String.format("refs/heads/%s", deserializedAdditionalData.getBranchName()))) {
                    git.checkout().setName(deserializedAdditionalData.getBranchName()).call();

                    try {
                        PullResult pullResult = git.pull()
                            .setCredentialsProvider(credentialsProvider)
                            .call();

                        // A pull that ran but did not fetch, merge or rebase cleanly aborts, with
                        // all three results in the message.
                        if (!pullResult.isSuccessful()) {
                            throw new ApplicationException(String.format("Pull was not successful: %s, %s, %s", pullResult.getFetchResult(), pullResult.getMergeResult(), pullResult.getRebaseResult()));
                        }
                    } catch (RefNotAdvertisedException ex) {
                        // The remote lacks this branch; the local branch is kept and the method
                        // carries on as if the branch had been found.
                        log.warn("Branch {} doesn't exist on remote repository but it will be created by IRT in the future", branch.getName());
                    }

                    branchFound = true;
                    break;
                }
            }

            if (!branchFound) {
                // Second choice is a remote-tracking ref only. For example, branch main with
                // refs/remotes/origin/main creates a local main that tracks origin/main.
                for (Ref branch : branches) {
                    if (branch.getName().equals(String.format("refs/remotes/origin/%s", deserializedAdditionalData.getBranchName()))) {
                        git.checkout()
                            .setCreateBranch(true)
                            .setName(deserializedAdditionalData.getBranchName())
                            .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                            .setStartPoint("origin/" + deserializedAdditionalData.getBranchName())
                            .call();
                        branchFound = true;
                        break;
                    }
                }

                if (!branchFound) {
                    // Last resort is a new local branch from the current HEAD, with no upstream
                    // set.
                    git.checkout()
                        .setName(deserializedAdditionalData.getBranchName())
                        .setCreateBranch(true)
                        .call();
                }
            }
        } catch (Exception e) {
            // The handle is closed only on failure; on success it is returned open.
            git.close();
            throw e;
        }
        return git;
    }

    public Path defineRepoDirectoryPath(Agent agent) throws Exception {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        String repoName = new URIish(deserializedAdditionalData.getGitRemoteUrl()).getHumanishName();
        Path repoDirectoryPath;
        if (DeploymentType.ON_PREMISE.equals(deploymentType)) {
            // On premise, a non-blank localPathToRepo wins; otherwise the bare repository name is
            // used, relative to the process's working directory.
            String basePath = StringUtils.isNotBlank(deserializedAdditionalData.getLocalPathToRepo())
                ? deserializedAdditionalData.getLocalPathToRepo()
                : repoName;
            repoDirectoryPath = Paths.get(basePath);
        } else {
            String basePath = StringUtils.isNotBlank(gitRepositoryPath)
                ? gitRepositoryPath
                : "";
            // Otherwise the folder is split by platform, organization and agent. For example, base
            // /data, CPI agent a1 of org o1 and repo irt-repo give
            // /data/cpi-registry/o1/a1/irt-repo. Any platform other than CPI uses
            // api-management-registry.
            repoDirectoryPath = Paths.get(
                basePath,
                Platform.CPI.equals(agent.getPlatform()) ? "cpi-registry" : "api-management-registry",
                agent.getOrganizationId(),
                agent.getId(),
                repoName
            );
        }

        if (Files.notExists(repoDirectoryPath)) {
            Files.createDirectories(repoDirectoryPath);
        }
        return repoDirectoryPath;
    }

    public void commitAndPush(Git git, Agent agent, String commitMessage) throws GitAPIException {
        // setAll(true) stages changes to files Git already tracks, like git commit -a; files never
        // added are left out.
        git.commit()
            .setAuthor("IRT", "dev@mail.example")
            .setCommitter("IRT", "dev@mail.example")
            .setMessage(commitMessage)
            .setAll(true)
            .call();

        // Credentials are rebuilt from the agent here, not reused from cloneOrPullRepository, so
        // both calls rely on the same agent data.
        Iterable<PushResult> pushResults = git.push()
            .setCredentialsProvider(new UsernamePasswordCredentialsProvider(
                agent.getDeserializedAdditionalData().getGitUsername(),
                IrtCipher.decrypt(agent.getDeserializedAdditionalData().getGitPassword())
            ))
            .call();

        // Rejected ref updates are raised as errors; all updates also appear in debug logs.
        for (PushResult pushResult : pushResults) {
            Collection<RemoteRefUpdate> remoteUpdates = pushResult.getRemoteUpdates();
            log.debug("remoteUpdate = {}", remoteUpdates);
            for (RemoteRefUpdate update : remoteUpdates) {
                if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    throw new ApplicationException(String.format("Push was not successful: %s", update));
                }
            }
        }
    }

    /**
     * Resolves Spring location patterns, such as classpath*: with wildcards, through a resolver
     * built from the injected loader.
     */
    public Resource[] loadResources(String pattern) throws IOException {
        return ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources(pattern);
    }

}
