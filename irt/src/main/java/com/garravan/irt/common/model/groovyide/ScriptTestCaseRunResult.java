package com.garravan.irt.common.model.groovyide;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a script returned for a test message: the body, the headers and the exchange properties.
 */
@Data
@NoArgsConstructor
public class ScriptTestCaseRunResult implements Serializable {

    private String body;

    private Map<String, String> headers = new LinkedHashMap<>();

    private Map<String, String> properties = new LinkedHashMap<>();
}
