// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.client.company;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.TpmBaseClient;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

/**
 * Cloud TPM companyprofiles: /api/1.0/companyprofiles.
 */
public class CompanyProfileClient extends TpmBaseClient {

    public CompanyProfileClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String collection() {
        return "/companyprofiles";
    }

    @Override
    protected TpmObjectType objectType() {
        return TpmObjectType.CLOUD_COMPANY_PROFILE;
    }

}
