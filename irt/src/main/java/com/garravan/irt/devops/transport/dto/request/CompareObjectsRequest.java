package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.devops.transport.diff.ComparisonMode;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CompareObjectsRequest {

    private String transportItemId;
    /**
     * Defaults to PAYLOAD_DIFF when built with the no-args constructor, but the all-args and
     * two-arg constructors overwrite it, so a null passed there stays null.
     */
    private ComparisonMode comparisonMode = ComparisonMode.PAYLOAD_DIFF;
    private Set<String> elementNames;

    /**
     * Leaves elementNames null; callers must handle a null set.
     */
    public CompareObjectsRequest(String transportItemId, ComparisonMode comparisonMode) {
        this.transportItemId = transportItemId;
        this.comparisonMode = comparisonMode;
    }
}
