/*
 * Holds one function's key, name, signature, body, description and parameter list, with Lombok
 * generating accessors, equality, toString and an all-fields constructor.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
@AllArgsConstructor
public class FunctionData {
    private String functionKey;
    private String functionName;
    private String functionSignature;
    private String functionBody;
    private String functionDescription;
    private List<FunctionParameter> functionParameters;
    private List<String> valueOfAContextParameterNames;

    /**
     * Leaves the description and parameter list null, but starts the context-parameter name list
     * empty so callers can add names to it directly.
     */
    public FunctionData(String functionKey, String functionName, String functionSignature, String functionBody) {
        this.functionKey = functionKey;
        this.functionName = functionName;
        this.functionSignature = functionSignature;
        this.functionBody = functionBody;
        this.valueOfAContextParameterNames = new ArrayList<>();
    }

    /**
     * Describes one argument as a name plus two type strings; Lombok supplies accessors, both
     * constructors and toString but no equals, so instances compare by identity.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class FunctionParameter {
        private String argumentName;
        private String javaType;
        private String type;
    }
}
