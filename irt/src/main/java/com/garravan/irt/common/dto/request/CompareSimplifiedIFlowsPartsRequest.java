/*
 * Names an old and a new payload id and the element names whose parts are compared.
 */
package com.garravan.irt.common.dto.request;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CompareSimplifiedIFlowsPartsRequest {
    private String oldPayloadId;
    private String newPayloadId;
    private Set<String> elementNames;
}
