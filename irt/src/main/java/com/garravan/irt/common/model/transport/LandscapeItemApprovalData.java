/*
 * Approval record for one landscape item: its status, the reviewer and their comment, and when the
 * approval happened.
 */
package com.garravan.irt.common.model.transport;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>Represent tr approval data</p>
 * 
 */
@Getter
@Setter
@ToString
public class LandscapeItemApprovalData implements Serializable {

    private String landscapeItemId;

    private LandscapeItemStatus landscapeItemStatus;

    private String reviewer;

    private String reviewerComment;

    private Date approvalDate;

}
