/*
 * Request to update the content of a named script in the tracked object given by trackedObjectId.
 */
package com.garravan.irt.common.dto.ide;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ScriptUpdateRequest {

    private String trackedObjectId;
    private String scriptName;
    private String content;

}
