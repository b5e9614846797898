// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.security;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class UserCredentials extends SecurityContent {

    private String kind;
}
