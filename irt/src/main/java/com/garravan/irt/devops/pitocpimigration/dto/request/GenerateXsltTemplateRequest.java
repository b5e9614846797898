/*
 * Mutable holder for an iflow tracked object id and a model step id.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class GenerateXsltTemplateRequest {

    private String iflowTrackedObjectId;
    private String modelStepId;

}
