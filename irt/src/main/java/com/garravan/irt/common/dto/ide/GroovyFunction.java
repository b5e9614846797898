/*
 * Describes one Groovy function: its name, kind, arguments, return type, signature and attached
 * test cases. The argument and test case lists are created on first get.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.irt.common.model.groovyide.Argument;
import com.garravan.irt.common.model.groovyide.ScriptTestCase;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class GroovyFunction {

    private String functionName;
    private FunctionType functionType;
    private List<Argument> arguments;
    private String returnType;
    private String signature;
    private List<ScriptTestCase> testCases;

    public List<Argument> getArguments() {
        if (arguments == null) {
            arguments = new ArrayList<>();
        }
        return arguments;
    }

    public List<ScriptTestCase> getTestCases() {
        if (testCases == null) {
            testCases = new ArrayList<>();
        }
        return testCases;
    }

    /**
     * StringUtils.deleteWhitespace removes every whitespace character, so "def f(a, b)" and "def
     * f(a,b)" both give the key "deff(a,b)". A null signature returns null.
     */
    public String getHash() {
        return StringUtils.deleteWhitespace(signature);
    }

    public enum FunctionType {
        GROOVY_SCRIPT_STEP, USE_IN_MESSAGE_MAPPING
    }

}
