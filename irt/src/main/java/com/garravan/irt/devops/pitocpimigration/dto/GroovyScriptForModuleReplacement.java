/*
 * Describes a script to insert relative to the default modules: the script's location, the target
 * module, a position and string parameters.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.LinkedHashMap;
import java.util.Map;

@ToString
@Setter
@Getter
public class GroovyScriptForModuleReplacement {

    private String scriptCollectionName;
    private String scriptName;
    private String scriptFunctionName;

    private String moduleName;
    private Position position;

    private Map<String, String> parameters;

    /**
     * Creates an empty LinkedHashMap on first access, so it never returns null and keeps insertion
     * order; a null passed to setParameters is replaced on the next call.
     */
    public Map<String, String> getParameters() {
        if (parameters == null) {
            parameters = new LinkedHashMap<>();
        }
        return parameters;
    }

    public enum Position {
        BEFORE_DEFAULT_MODULES,
        AFTER_DEFAULT_MODULES
    }
}
