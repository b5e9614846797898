/*
 * Request to create a script with the given name and content in the tracked object named by
 * iflowTrackedObjectId.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScriptCreateRequest {

    private String iflowTrackedObjectId;
    private String scriptName;
    private String content;

}
