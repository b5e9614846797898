// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.enumtypes;

/**
 * Cloud TPM object kinds that are tracked.
 */
public enum TpmObjectType {
    CLOUD_AGREEMENT,
    CLOUD_AGREEMENT_TEMPLATE,
    CLOUD_TRADING_PARTNER,
    CLOUD_COMPANY_PROFILE,
    CLOUD_MIG
}
