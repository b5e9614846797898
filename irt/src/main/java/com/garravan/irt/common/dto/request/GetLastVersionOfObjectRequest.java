/*
 * Asks for the last version of a tracked object, given its name, its tracked object type and the
 * agent id.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetLastVersionOfObjectRequest {

    private String objectName;

    private TrackedObjectType objectType;

    private String agentId;
}
