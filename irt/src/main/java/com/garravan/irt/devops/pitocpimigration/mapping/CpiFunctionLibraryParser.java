/*
 * Reads the Java source held as bytes in a function library entity and adds one Function, with its
 * UDF parameters, to that entity for each annotated method header found. A block pattern cuts out
 * each header, a function pattern reads the annotation attributes and method name from it, and a
 * parameter pattern reads each @UDFParam inside it. The entity is changed in place, so parsing it
 * twice adds every function twice.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpiFunctionLibraryParser {

    // pattern to match the entire method block
    private final static Pattern FUNCTION_BLOCK_PATTERN = Pattern.compile(
        "@FunctionLibraryMethod\\(.*?public .*?\\) throws StreamTransformationException \\{.*?\\}",
        Pattern.DOTALL
    );

    // pattern to extract function details
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "@FunctionLibraryMethod\\(\\s*category\\s*=\\s*\"(.*?)\",\\s*title\\s*=\\s*\"(.*?)\",\\s*executionType\\s*=\\s*\"(.*?)\",\\s*key\\s*=\\s*\"(.*?)\"\\s*\\)\\s*public\\s*[^\\s]*\\s*(.*?)\\("
    );

    // pattern to extract parameter details
    private static final Pattern PARAM_PATTERN = Pattern.compile(
        "@UDFParam\\(\\s*paramCategory\\s*=\\s*\"(.*?)\",\\s*title\\s*=\\s*\"(.*?)\"\\s*\\)\\s*(\\S+)\\s*(.*?)(?=\\s|,)"
    );

    public void parsePayloadToEnrichCpiFunctionLibraryEntity(CpiFunctionLibraryEntity cpiFunctionLibraryEntity) {
        // Finding method blocks
        Matcher functionBlockMatcher = FUNCTION_BLOCK_PATTERN.matcher(new String(cpiFunctionLibraryEntity.getPayload(), StandardCharsets.UTF_8));

        while (functionBlockMatcher.find()) {
            String functionBlock = functionBlockMatcher.group();

            Matcher functionMatcher = FUNCTION_PATTERN.matcher(functionBlock);
            Matcher paramMatcher = PARAM_PATTERN.matcher(functionBlock);

            // A header without a parseable annotation stops the whole parse; functions added from
            // earlier blocks stay on the entity.
            if (!functionMatcher.find()) {
                throw new ConversionException(String.format(
                    "%s: can't parse functionBlock %s",
                    cpiFunctionLibraryEntity.getJavaClassName(),
                    functionBlock
                ));
            }

            CpiFunctionLibraryEntity.Function function = new CpiFunctionLibraryEntity.Function();
            function.setCpiFunctionLibrariesName(cpiFunctionLibraryEntity.getFunctionLibrariesName());
            function.setJavaClassName(cpiFunctionLibraryEntity.getJavaClassName());
            function.setCategory(functionMatcher.group(1));
            function.setTitle(functionMatcher.group(2));
            function.setExecutionType(functionMatcher.group(3));
            function.setKey(functionMatcher.group(4));
            function.setJavaFunctionName(functionMatcher.group(5));

            while (paramMatcher.find()) {
                CpiFunctionLibraryEntity.UDFParam param = new CpiFunctionLibraryEntity.UDFParam();
                param.setParamCategory(paramMatcher.group(1));
                param.setTitle(paramMatcher.group(2));
                param.setParamType(paramMatcher.group(3));
                param.setParamName(paramMatcher.group(4));

                function.getParams().add(param);
            }

            cpiFunctionLibraryEntity.getFunctions().add(function);
        }
    }
}
