/*
 * Holds the outcome of transporting one integrated configuration: the prepared configuration
 * state, the web service update result and whether the transport was skipped.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.Optional;

@AllArgsConstructor
@Builder
@Getter
@Setter
public class TransportIcoResult {

    private CommonIntegratedConfiguration icoStatePreparedForTransport;
    private ConfigurationObjectModifyOut icoWsUpdateResult;
    private boolean transportSkipped;

    /**
     * A null update result, for example when the transport is skipped, is returned as an empty
     * Optional instead of null.
     */
    public Optional<ConfigurationObjectModifyOut> getIcoWsUpdateResult() {
        return Optional.ofNullable(icoWsUpdateResult);
    }
}
