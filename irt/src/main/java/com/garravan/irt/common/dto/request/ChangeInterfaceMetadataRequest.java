/*
 * Names a manually mapped and an unexpected test run result, with a flag to extend changes to
 * similar messages.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class ChangeInterfaceMetadataRequest {

    private String manuallyMappedTestRunResultId;
    private String unexpectedTestRunResultId;
    private boolean applyChangesToAllSimilarMessages;
}
