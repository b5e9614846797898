/*
 * Adds an existing rule's id, creator and creation date to the inherited CreateRuleRequest fields.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class UpdateRuleRequest extends CreateRuleRequest {

    private String id;
    private String createdBy;
    private Date creationDate;
}
