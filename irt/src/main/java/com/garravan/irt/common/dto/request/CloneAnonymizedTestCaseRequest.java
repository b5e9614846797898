/*
 * Lists message mapping objects for cloning an anonymized test case and a flag to skip failed
 * anonymizations; fields are package-private.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.util.MessageMappingObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CloneAnonymizedTestCaseRequest {
    List<MessageMappingObject> messageMappingObjects;
    boolean skipFailedAnonymizations;
}
