/*
 * Declares reading a ScenarioMapping, exporting it as file bytes, and uploading it from bytes or
 * from a ScenarioMappingTable.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingTable;

public interface ScenarioMappingServiceFacade {

    ScenarioMapping getScenarioMapping(String organizationId, boolean initializeWithRelatedObjects);

    byte[] getScenarioMappingFile(String organizationId, boolean batchMode);

    void uploadMapping(String organizationId, byte[] mappingFile);

    void uploadMapping(ScenarioMappingTable scenarioMappingTable, String organizationId);

    /**
     * Merges a new table for one pair of agent and test system ids, unlike uploadMapping, which
     * takes no system ids.
     */
    void mergeMappings(ScenarioMappingTable newScenarioMappingTable, String agentSystemId, String testSystemId, String organizationId);
}
