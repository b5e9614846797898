/*
 * Criteria for finding messages tied to a script: the iflow tracked object, test case, script and
 * method name. The script type defaults to GROOVY.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SearchMessagesRelatedToScriptRequest {

    private ScriptType scriptType = ScriptType.GROOVY;
    private String iflowTrackedObjectId;
    private String testCaseId;
    private String scriptName;
    private String methodName;

}
