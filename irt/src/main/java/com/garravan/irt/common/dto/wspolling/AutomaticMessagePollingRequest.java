/*
 * Holds state for an automatic message polling job in one organization: a count of messages per
 * test run id and the set of test run ids still to poll. Both collections are concurrent, and as
 * ConcurrentHashMap structures they reject null keys and values.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AutomaticMessagePollingRequest implements Serializable {

    private final String requestId;
    private final String organizationId;

    private Map<String, Integer> testRunIdToMessagesCountMap = new ConcurrentHashMap<>();

    private Set<String> testRunIdsForPolling = ConcurrentHashMap.newKeySet();

    public AutomaticMessagePollingRequest(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }
}
