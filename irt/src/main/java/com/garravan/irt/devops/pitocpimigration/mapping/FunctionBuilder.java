/*
 * Turns the child elements of a PI mapping function definition into a FunctionData with a
 * Groovy-style signature and an adjusted body. process reads the key, name, cacheType, arguments,
 * Java text and title, picks the return type from the cacheType value, rewrites the body and
 * builds the signature. Argument handling fills the parameter list and the names that need index
 * access as it goes. The log data and script name serve only the warning for queue execution.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Element;

@Slf4j
public class FunctionBuilder {

    public static final String TYPE_ARGUMENT = "0";
    public static final String TYPE_RESULT = "1";
    public static final String TYPE_PARAMETER = "2";

    /**
     * Values of the signature's cacheType attribute, which process also holds as
     * functionReturnType.
     */
    private static final String SINGLE_VALUES_EXECUTION_TYPE = "0";
    private static final String ALL_VALUES_OF_CONTEXT_EXECUTION_TYPE = "1";
    private static final String ALL_VALUES_OF_QUEUE_EXECUTION_TYPE = "2";

    private static final String PI_CONTEXT_MODIFIER_CLASS = "ResultList";
    private static final String PI_CHANNEL_CLASS = "Channel";
    private static final String CPI_CONTEXT_MODIFIER_CLASS = "Output";
    private static final String DEF_VOID = "def void ";
    private static final String DEF_STRING = "def String ";

    private MigrationLogData migrationLogData;
    private String fullScriptName;

    public FunctionData process(List<Element> functionModelChildren) {
        // Values stay empty when a child is missing, and children with other names are ignored;
        // without a signature the function gets def void and only the context parameter.
        String functionKey = "";
        String functionName = "";
        String functionBody = "";
        String functionReturnType = "";
        String functionDescription = "";
        List<FunctionData.FunctionParameter> functionParameters = new ArrayList<>();
        List<String> valueOfAContextParameterNames = new ArrayList<>();
        StringBuilder args = new StringBuilder();

        for (Element e : functionModelChildren) {
            String elementName = e.getName();
            log.trace("current element name is: {}", elementName);
            switch (elementName) {
                case "key":
                    functionKey = e.getText();
                    break;
                case "name":
                    functionName = e.getText();
                    break;
                case "signature":
                    functionReturnType = determineFunctionReturnType(e);
                    // Arguments are read only after the cacheType is known, since the array suffix
                    // and index rewriting depend on it.
                    args.append(processFunctionArguments(functionParameters, valueOfAContextParameterNames, e.getChildren(), functionReturnType));
                    break;
                case "implementation":
                    functionBody = processFunctionBody(e);
                    break;
                case "uiTitle":
                    functionDescription = StringUtils.trim(e.getText());
                    break;

            }
        }

        if (ALL_VALUES_OF_QUEUE_EXECUTION_TYPE.equals(functionReturnType)) {
            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.WARNING,
                MigrationLogStage.MAPPING_CONVERSION,
                String.format("Function %s has 'All Values of Queue' execution type and may not work correctly", functionName),
                fullScriptName
            );
        }

        String returnType;
        if (functionReturnType.equals(SINGLE_VALUES_EXECUTION_TYPE)) {
            // A single-values function with no arguments gets an Output parameter and each return
            // becomes an addValue call, e.g. "return x + y;" becomes "result.addValue(x + y);";
            // the match stays on one line and runs to its last semicolon.
            if (StringUtils.isEmpty(args)) {
                returnType = DEF_VOID;
                args.append("Output result, ");
                functionBody = functionBody.replaceAll("\\breturn\\b\\s*(.*)(?=;)", "result.addValue($1)");
            } else {
                returnType = DEF_STRING;
            }
        } else {
            // Context and queue execution types always get def void.
            returnType = DEF_VOID;
        }

        // Each argument already ends with ", ", so the context parameter closes the list: args
        // "String a, " gives "def String fn(String a, MappingContext context)".
        String fullFunctionSignature = returnType + functionName + "(" + args + "MappingContext context)";

        // A recorded name p turns every whole-word p in the body into p[0], the first element of
        // its array argument.
        for (String valueOfAContextParameterName : valueOfAContextParameterNames) {
            functionBody = functionBody.replaceAll(String.format("\\b%s\\b", valueOfAContextParameterName), String.format("%s[0]", valueOfAContextParameterName));
        }

        return new FunctionData(
            functionKey,
            functionName,
            fullFunctionSignature,
            functionBody,
            functionDescription,
            functionParameters,
            valueOfAContextParameterNames
        );
    }

    private String determineFunctionReturnType(Element e) {
        // A signature without cacheType aborts the build.
        Attribute cacheType = e.getAttribute("cacheType");
        if (null == cacheType) {
            throw new RuntimeException("Invalid used defined input. Cache type attribute should be present");
        }
        return cacheType.getValue();
    }

    private String processFunctionBody(Element implementationEl) {
        // An implementation without javaText aborts the build; otherwise its text content is the
        // body.
        if (implementationEl.getChild("javaText") == null) {
            throw new RuntimeException("Function body is missing ");
        }
        return implementationEl.getChild("javaText").getValue();
    }

    private String processFunctionArguments(List<FunctionData.FunctionParameter> functionParameters, List<String> valueOfAContextParameterNames, List<Element> argumentList, String functionReturnType) {
        StringBuilder acc = new StringBuilder();
        for (Element arg : argumentList) {
            String argumentName = arg.getAttribute("nm").getValue();
            String javaType = arg.getAttribute("jtp").getValue();
            String type = arg.getAttribute("tp").getValue();

            // Channel arguments become plain String; ResultList becomes Output and gets no array
            // suffix.
            if (PI_CHANNEL_CLASS.equals(javaType)) {
                javaType = "String";
            }
            if (PI_CONTEXT_MODIFIER_CLASS.equals(javaType)) {
                javaType = CPI_CONTEXT_MODIFIER_CLASS;
            } else if (
                ALL_VALUES_OF_CONTEXT_EXECUTION_TYPE.equals(functionReturnType)
                    || ALL_VALUES_OF_QUEUE_EXECUTION_TYPE.equals(functionReturnType)
            ) {
                // Under context or queue execution every other argument becomes an array, e.g.
                // String a becomes String[] a.
                javaType += "[]";
                // TYPE_RESULT shares the value "1" with the context execution type, so under
                // context execution an argument whose tp is "2" is recorded for [0] rewriting.
                if (TYPE_RESULT.equals(functionReturnType) && TYPE_PARAMETER.equals(type)) {
                    valueOfAContextParameterNames.add(argumentName);
                }
            }
            acc.append(javaType).append(" ").append(argumentName).append(", ");
            // The parameter list keeps the converted type, e.g. String[] rather than String.
            functionParameters.add(new FunctionData.FunctionParameter(argumentName, javaType, type));
        }
        return acc.toString();
    }

    public FunctionBuilder(final MigrationLogData migrationLogData, final String fullScriptName) {
        this.migrationLogData = migrationLogData;
        this.fullScriptName = fullScriptName;
    }
}
