package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

/**
 * Required approval operation type
 */
public enum ApprovalOperation {
    /**
     * <b>approve</b>
     */
    APPROVED,
    /**
     * <b>decline</b>
     */
    DECLINED,
    /**
     * <b>soft decline</b>
     */
    SOFTLY_DECLINED
}
