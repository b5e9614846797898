// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.client.trading;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.TpmBaseClient;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

/**
 * Cloud TPM tradingpartners: /api/1.0/tradingpartners.
 */
public class TradingPartnerClient extends TpmBaseClient {

    public TradingPartnerClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String collection() {
        return "/tradingpartners";
    }

    @Override
    protected TpmObjectType objectType() {
        return TpmObjectType.CLOUD_TRADING_PARTNER;
    }

}
