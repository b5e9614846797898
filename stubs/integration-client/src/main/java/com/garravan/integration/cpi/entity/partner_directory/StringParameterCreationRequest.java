// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.partner_directory;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StringParameterCreationRequest {
    private String id;
    private String pid;
    private String value;
}
