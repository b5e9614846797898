/*
 * Input for a script test run: script text or a function with its arguments, a message body, and
 * property and header maps. The script type defaults to GROOVY and the XSLT mode has a preset
 * default.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.irt.common.model.groovyide.Argument;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString
public class ScriptTestingRequest {

    private ScriptType scriptType = ScriptType.GROOVY;
    /**
     * Unlike properties and headers, this list starts empty at construction, yet a setter can
     * still make it null.
     */
    private List<Argument> arguments = new ArrayList<>();
    private String script;
    private String functionName;
    private String body;
    private Map<String, String> properties;
    private Map<String, String> headers;
    private String agentId;
    private String scriptName;
    private String trackedObjectGroupId;
    private XsltProcessingMode xsltProcessingMode = XsltProcessingMode.GARRAVAN_TOOL;

    /**
     * Returns a stored empty HashMap when unset, so callers can put entries without a null check.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            properties = new HashMap<>();
        }
        return properties;
    }

    public Map<String, String> getHeaders() {
        if (headers == null) {
            headers = new HashMap<>();
        }
        return headers;
    }

}
