/*
 * Pairs a DiffReport with a list of message property comparison lines. There are no setters, so
 * both references are assigned only in the constructor.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.diff.core.dto.DiffReport;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class ComparisonResult {

    private DiffReport diffReport;
    private List<String> messagePropertiesComparisonResult;

    public ComparisonResult(DiffReport diffReport, List<String> messagePropertiesComparisonResult) {
        this.diffReport = diffReport;
        this.messagePropertiesComparisonResult = messagePropertiesComparisonResult;
    }

}
