/*
 * Groups a list of FunctionData with the import section, package, class and script file names they
 * share; Lombok generates the accessors.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import lombok.Data;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@Data
@ToString
public class FunctionMappingData {
    private String importSection;
    private List<FunctionData> functionData = new ArrayList<>();
    private String packageName;
    private String className;
    private String scriptFileName;

    /**
     * Collectors.toMap throws IllegalStateException if two entries share a key, and
     * NullPointerException if any function name is null.
     */
    public Map<String, String> getPiFunctionKeyToNameMap() {
        return functionData.stream().collect(Collectors.toMap(FunctionData::getFunctionKey, FunctionData::getFunctionName));
    }
}
