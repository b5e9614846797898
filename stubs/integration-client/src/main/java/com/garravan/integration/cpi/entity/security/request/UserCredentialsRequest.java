// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.security.request;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class UserCredentialsRequest extends SecurityContentRequest {

    private String companyId;

    private com.garravan.integration.cpi.entity.security.UserCredentialsKind kind;

    private String password;

    private String user;
}
