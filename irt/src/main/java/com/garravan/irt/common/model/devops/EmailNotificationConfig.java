/*
 * Holds email notification switches for approval actions and transport process completion, plus
 * extra recipient addresses, as a serializable Lombok data bean.
 */
package com.garravan.irt.common.model.devops;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class EmailNotificationConfig implements Serializable {

    private boolean enableForApprovalActions;
    private boolean enableForTransportProcessCompletion;
    private List<String> additionalEmailsToInformAboutExecution;

    /**
     * When the field is null, it is replaced with a new empty ArrayList that is stored and
     * returned. Callers never get null and can add to the result directly.
     */
    public List<String> getAdditionalEmailsToInformAboutExecution() {
        if (additionalEmailsToInformAboutExecution == null) {
            additionalEmailsToInformAboutExecution = new ArrayList<>();
        }
        return additionalEmailsToInformAboutExecution;
    }
}
