// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.design_guidelines;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DesignGuidelines {

    private java.util.List<RuleResult> rulesResult = new java.util.ArrayList<>();
}
