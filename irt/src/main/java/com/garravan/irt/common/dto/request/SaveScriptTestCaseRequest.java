/*
 * Mutable request with a script test case's id, name, tracked object group, function hash,
 * arguments and expected run result. Lombok generates the accessors and toString.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.groovyide.Argument;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class SaveScriptTestCaseRequest {

    private String id;

    private String name;

    private String trackedObjectGroupId;

    private String functionHash;

    private List<Argument> arguments;

    private ScriptTestCaseRunResult expectedResult;
}
