package com.garravan.irt.common.facade.scenariomapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A scenario mapping as a table: one column per system id, one row per mapping, each row mapping
 * the system id to the scenario on that system.
 */
@Data
@NoArgsConstructor
public class ScenarioMappingTable {

    private List<String> columns = new ArrayList<>();

    private List<Map<String, String>> rows = new ArrayList<>();
}
