// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.cpi_api_package.document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class AdditionalAttributes {

    @Builder.Default
    private java.util.List<String> url = new java.util.ArrayList<>();
}
