/*
 * Scans Groovy script text with one regex for function declarations that are followed by an
 * opening brace. For each match it records the name, return type, typed arguments with their
 * category, the function type and the raw matched text as the signature. It works only on the
 * given string and keeps no state between calls.
 */
package com.garravan.irt.service.ide;

import com.garravan.irt.common.dto.ide.GroovyFunction;
import com.garravan.irt.common.model.groovyide.Argument;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroovyFunctionsParser {

    /**
     * Group 1 is the return type, group 2 the name and group 3 the raw parameter list, matched
     * lazily up to the first ')'. The lookahead needs '{' after optional whitespace, so plain
     * calls such as foo(x); do not match. For "def foo(x) {" the optional def cannot be consumed,
     * because "foo" is not followed by whitespace, so the regex backtracks and group 1 becomes
     * "def".
     */
    private static final Pattern FUNCTION_SIGNATURE_PATTERN = Pattern.compile(
        "(?:def\\s+)?(?:static\\s+)?([\\w.<>]+)\\s+(\\w+)\\(([\\w,\\.\\s\\[\\]<>_?]*?)\\)(?=\\s*\\{)"
    );

    public static List<GroovyFunction> parseGroovyFunctions(String script) {
        List<GroovyFunction> functions = new ArrayList<>();
        Matcher functionMatcher = FUNCTION_SIGNATURE_PATTERN.matcher(script);
        while (functionMatcher.find()) {
            String fullMatch = functionMatcher.group();
            GroovyFunction function = new GroovyFunction();

            String returnType = functionMatcher.group(1);
            // For "static foo(x) {" the regex backtracks in the same way, leaving "static" in
            // group 1; it is reported as "def" because no real return type was written.
            if ("static".equals(returnType)) {
                returnType = "def";
            }

            function.setFunctionName(functionMatcher.group(2));
            function.setReturnType(returnType);

            // Parse arguments
            String arguments = functionMatcher.group(3);
            List<Argument> argumentList = new ArrayList<>();
            // Functions default to USE_IN_MESSAGE_MAPPING, which is also the result for an empty
            // parameter list.
            GroovyFunction.FunctionType functionType = GroovyFunction.FunctionType.USE_IN_MESSAGE_MAPPING;
            if (!arguments.isEmpty()) {
                String[] args = arguments.split(",");

                for (String arg : args) {
                    // Only arguments that split into exactly two tokens are kept. Untyped ones
                    // ("x"), ones with modifiers ("final String s") or ones with default values
                    // are silently dropped, and a generic type containing ", " is split apart by
                    // the comma split above.
                    String[] parts = arg.trim().split("\\s+");
                    if (parts.length == 2) {
                        Argument argument = new Argument();

                        String argumentType = parts[0].trim();
                        Argument.ArgumentCategory argumentCategory = Argument.ArgumentCategory.getCategory(argumentType);
                        argument.setType(argumentType);
                        argument.setCategory(argumentCategory);

                        argument.setName(parts[1].trim());
                        argumentList.add(argument);
                    }
                }

                // A script step is recognised only when exactly one argument survives and its type
                // text is exactly "Message". For "def Message processData(Message message) {" the
                // result is GROOVY_SCRIPT_STEP, while a package-qualified Message type stays
                // USE_IN_MESSAGE_MAPPING.
                if (argumentList.size() == 1 && "Message".equals(argumentList.get(0).getType())) {
                    functionType = GroovyFunction.FunctionType.GROOVY_SCRIPT_STEP;
                }
            }

            function.setArguments(argumentList);
            function.setFunctionType(functionType); // Add function type

            // Set the full signature
            function.setSignature(fullMatch);

            functions.add(function);
        }
        return functions;
    }
}
