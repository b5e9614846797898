/*
 * Holds the result of generating one Groovy script: its file name and content, an optional map
 * from PI function keys to names, and an optional list of function data. All fields are final. The
 * two shorter constructors fill the missing collections with Collections' empty instances, so
 * those getters return empty rather than null. The full constructor stores whatever references it
 * receives, null included.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.irt.devops.pitocpimigration.mapping.FunctionData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScriptOutput {
    private final String scriptFileName;
    private final String scriptContentAsGroovy;
    private final Map<String, String> piFunctionKeyToNameMap;
    private final List<FunctionData> functionDataList;

    public ScriptOutput(String scriptFileName, String scriptContentAsGroovy) {
        this.scriptFileName = scriptFileName;
        this.scriptContentAsGroovy = scriptContentAsGroovy;
        this.piFunctionKeyToNameMap = Collections.emptyMap();
        this.functionDataList = Collections.emptyList();
    }

    /**
     * The given map is stored as the same reference, and the function data list stays empty.
     */
    public ScriptOutput(String scriptFileName, String scriptContentAsGroovy, Map<String, String> piFunctionKeyToNameMap) {
        this.scriptFileName = scriptFileName;
        this.scriptContentAsGroovy = scriptContentAsGroovy;
        this.piFunctionKeyToNameMap = piFunctionKeyToNameMap;
        this.functionDataList = Collections.emptyList();
    }

    public ScriptOutput(final String scriptFileName, final String scriptContentAsGroovy, final Map<String, String> piFunctionKeyToNameMap, final List<FunctionData> functionDataList) {
        this.scriptFileName = scriptFileName;
        this.scriptContentAsGroovy = scriptContentAsGroovy;
        this.piFunctionKeyToNameMap = piFunctionKeyToNameMap;
        this.functionDataList = functionDataList;
    }

    public String getScriptFileName() {
        return scriptFileName;
    }

    public String getScriptContentAsGroovy() {
        return scriptContentAsGroovy;
    }

    public Map<String, String> getPiFunctionKeyToNameMap() {
        return piFunctionKeyToNameMap;
    }

    public List<FunctionData> getFunctionDataList() {
        return functionDataList;
    }
}
