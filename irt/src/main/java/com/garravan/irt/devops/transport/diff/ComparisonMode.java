/*
 * Enumerates the comparison modes; the enum itself carries no behaviour.
 */
package com.garravan.irt.devops.transport.diff;

public enum ComparisonMode {
    PAYLOAD_DIFF,
    SIMPLIFIED_PAYLOAD_DIFF,
    BPMN_VIEWER_DIFF,
    IFLOW_CONFIGURATION_DIFF,
    MESSAGE_MAPPING_DIFF,
    BUNDLE_DIFF;
}
