/*
 * Picks out an XSLT by communication channel direction and adapter type, optionally narrowed by
 * component, interface and channel, and flagged for retry-only use. Lombok derives equals and
 * hashCode from every field, so two keys match only when all of them agree.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class XsltKey {

    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    private String component;
    private String interfaceNameAndNs;
    private String channel;

    /**
     * Both the no-arg constructor and a builder that never sets this flag yield false.
     */
    private boolean onlyForRetry = false;

    /**
     * Sets onlyForRetry to false. Like the three-argument form, it leaves component, interface and
     * channel null, so the key matches only keys that also leave them null.
     */
    public static XsltKey of(CommunicationChannelDirection direction, AdapterType adapterType) {
        return of(direction, adapterType, false);
    }

    public static XsltKey of(CommunicationChannelDirection direction, AdapterType adapterType, boolean onlyForRetry) {
        return XsltKey.builder()
            .direction(direction)
            .adapterType(adapterType)
            .onlyForRetry(onlyForRetry)
            .build();
    }
}
