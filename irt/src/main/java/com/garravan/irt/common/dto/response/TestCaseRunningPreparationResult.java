/*
 * Collects what is gathered while preparing test cases to run: id lookup maps for test cases,
 * integration objects and agents, links between test cases and their test objects, channel ids per
 * case-and-object pair, and error and warning messages. The getters for those maps and message
 * lists create an empty container on the first call, so code filling the result can add entries
 * straight away. Lombok supplies the remaining accessors.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

@Getter
@Setter
public class TestCaseRunningPreparationResult {

    private Map<String, TestCase> idToTestCaseMap;
    private Map<String, IntegrationObject> idToIntegrationObjectMap;
    private Map<String, Agent> idToAgentMap;
    private Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMap;
    /**
     * Keyed by a Pair of test case id then test integration object id; commons-lang3 Pair compares
     * both elements in order, so Pair.of("tc1","io2") matches an entry stored under an equal pair
     * but not one stored under Pair.of("io2","tc1").
     */
    private Map<Pair<String, String>, CommunicationChannelID> testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap;
    /**
     * Unlike the maps above, this nested map and the id lists below have no lazy getter, so they
     * stay null until a setter fills them.
     */
    private Map<String, Map<String, List<String>>> testingTemplateIdToTestCaseIdToTestObjectIdsMap;

    private List<String> testCaseIdsWhichShouldBeRun;

    private TestingTemplate linkedTestingTemplate;
    private TestingTemplateRun linkedTestingTemplateRun;

    private TestCaseType testRunType;

    /**
     * A fresh result starts with updateChannelsWithPassword false and activateChangeList true
     * until a setter changes them.
     */
    private boolean updateChannelsWithPassword = false;
    private boolean activateChangeList = true;

    private List<String> integrationObjectIdsWithPassword;

    private String organizationId;
    private boolean fatalErrorExists;

    private List<String> errorMessages;
    private List<String> warningMessages;

    /**
     * Lombok skips its own getter when one is written, so this lazy version is the one callers
     * get; after setIdToTestCaseMap(null) the next call returns a new empty map.
     */
    public Map<String, TestCase> getIdToTestCaseMap() {
        if (idToTestCaseMap == null) {
            idToTestCaseMap = new HashMap<>();
        }
        return idToTestCaseMap;
    }

    public Map<String, IntegrationObject> getIdToIntegrationObjectMap() {
        if (idToIntegrationObjectMap == null) {
            idToIntegrationObjectMap = new HashMap<>();
        }
        return idToIntegrationObjectMap;
    }

    public Map<String, Agent> getIdToAgentMap() {
        if (idToAgentMap == null) {
            idToAgentMap = new HashMap<>();
        }
        return idToAgentMap;
    }

    public Map<String, List<String>> getTestCaseIdToTestIntegrationObjectIdsMap() {
        if (testCaseIdToTestIntegrationObjectIdsMap == null) {
            testCaseIdToTestIntegrationObjectIdsMap = new HashMap<>();
        }
        return testCaseIdToTestIntegrationObjectIdsMap;
    }

    public Map<Pair<String, String>, CommunicationChannelID> getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap() {
        if (testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap == null) {
            testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap = new HashMap<>();
        }
        return testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public List<String> getWarningMessages() {
        if (warningMessages == null) {
            warningMessages = new ArrayList<>();
        }
        return warningMessages;
    }
}
