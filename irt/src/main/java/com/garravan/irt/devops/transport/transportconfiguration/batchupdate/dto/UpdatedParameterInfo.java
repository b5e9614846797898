/*
 * Describes one changed parameter of a batch update: the kind of tracked object, its source and
 * target object names, the parameter's type and name, and a text describing the change.
 */
package com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class UpdatedParameterInfo implements Serializable {

    private TrackedObjectType trackedObjectType;

    private String sourceObjectName;

    private String targetObjectName;

    private String parameterType;

    private String parameterName;

    private String changeInfo;
}
