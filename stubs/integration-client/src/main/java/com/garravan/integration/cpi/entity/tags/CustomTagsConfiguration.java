// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.tags;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class CustomTagsConfiguration {

    private boolean isMandatory;

    private boolean mandatory;

    private String tagName;
}
