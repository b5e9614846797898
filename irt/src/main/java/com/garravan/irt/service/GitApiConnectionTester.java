/*
 * Checks an agent's Git settings by listing the remote's refs with the agent's username and
 * decrypted password, and records the outcome on a configuration test entry.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.util.IrtCipher;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitApiConnectionTester {

    private GitApiConnectionTester() {
    }

    private static final Logger log = LoggerFactory.getLogger(GitApiConnectionTester.class);

    /**
     * Marks the entry SUCCESS when ls-remote completes. On GitAPIException it marks ERROR and
     * stores the JGit message after a fixed prefix. Nothing is fetched or cloned. Any other
     * exception, including one from decryption, propagates before setFinished runs and leaves the
     * entry unfinished.
     */
    protected static void testGitApiConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        String gitUsername = deserializedAdditionalData.getGitUsername();
        String gitPassword = deserializedAdditionalData.getGitPassword();
        String gitRemoteUrl = deserializedAdditionalData.getGitRemoteUrl();
        String decryptedPass = IrtCipher.decrypt(gitPassword);

        UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(gitUsername, decryptedPass);
        try {
            LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository()
                .setCredentialsProvider(credentialsProvider);
            // call() makes the network round trip; only reaching the next line counts as success.
            lsRemoteCommand
                .setRemote(gitRemoteUrl)
                .call();

            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
            log.debug("Agent {} Configuration Test. Git API connection was successful.", agent);
        } catch (GitAPIException e) {
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setErrorMsg("Git API connection failed." + e.getMessage());
            log.debug("Agent {} Configuration Test. Git API connection failed. {}", agent, (Object) e.getStackTrace());
        }
        testEntry.setFinished(true);
    }

}
