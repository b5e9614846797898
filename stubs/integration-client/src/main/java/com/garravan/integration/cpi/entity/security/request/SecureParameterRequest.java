// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SecureParameterRequest extends SecurityContentRequest {

    private String secureParam;
}
