// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.client.agreement;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.TpmBaseClient;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

/**
 * Cloud TPM agreements: /api/1.0/agreements.
 */
public class AgreementClient extends TpmBaseClient {

    public AgreementClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String collection() {
        return "/agreements";
    }

    @Override
    protected TpmObjectType objectType() {
        return TpmObjectType.CLOUD_AGREEMENT;
    }

}
