/*
 * Names two objects to compare, with flags for keeping tracked object order and comparing internal
 * payloads.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CompareRequest {

    private String firstObjectId;
    private String secondObjectId;
    private boolean keepOrderOfTrackedObjects;
    private boolean compareInternalPayloads;
}
