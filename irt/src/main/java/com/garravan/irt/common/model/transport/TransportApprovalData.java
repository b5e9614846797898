/*
 * Serializable Lombok holder for an approval record: its status, the reviewer, the reviewer's
 * comment and the approval date, created through the builder or either constructor.
 */
package com.garravan.irt.common.model.transport;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransportApprovalData implements Serializable {

    private TransportApprovalStatus transportApprovalStatus;

    private String reviewer;

    private String reviewerComment;

    private Date approvalDate;

}
