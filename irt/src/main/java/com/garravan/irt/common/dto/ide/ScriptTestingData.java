package com.garravan.irt.common.dto.ide;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A message to test a script with, or the result of a script: body, headers and exchange
 * properties.
 */
@Data
@NoArgsConstructor
public class ScriptTestingData {

    private String body;

    private Map<String, String> headers = new LinkedHashMap<>();

    private Map<String, String> properties = new LinkedHashMap<>();
}
