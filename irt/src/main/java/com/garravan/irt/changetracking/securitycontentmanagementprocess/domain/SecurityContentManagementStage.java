/*
 * Names the stages a security content management process can record in its stage field.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.domain;

public enum SecurityContentManagementStage {

    SUBMIT_SECURITY_CONTENT_OBJECT,
    DELETE_SECURITY_CONTENT_OBJECT,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
