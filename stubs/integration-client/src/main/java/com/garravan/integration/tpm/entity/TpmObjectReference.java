// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.entity;

import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A TPM object that another one refers to (for example the trading partner of an agreement).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TpmObjectReference {
    private TpmObjectType tpmObjectType;
    private String objectId;
    private String objectVersionId;
}
