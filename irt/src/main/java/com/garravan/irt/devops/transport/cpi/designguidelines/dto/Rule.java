/*
 * Holds one failed rule result copied by field name from the client's rule result, including
 * whether and by whom it was skipped.
 */
package com.garravan.irt.devops.transport.cpi.designguidelines.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Rule {
    private String ruleIdLabel;
    private String skippedBy;
    private boolean skipped;
    private String severity;
    private String ruleSkipComment;
}
