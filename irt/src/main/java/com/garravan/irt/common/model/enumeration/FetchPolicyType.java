/*
 * Ways of choosing which messages to fetch; a helper groups the two time-based policies.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

public enum FetchPolicyType {
    FUTURE_MESSAGES,
    HISTORIC_MESSAGES,
    MPL_IDS,
    FETCH_CHOSEN_MESSAGE_GROUPS;

    public static List<FetchPolicyType> futureOrHistoricFetchPolicyTypes() {
        return Arrays.asList(FUTURE_MESSAGES, HISTORIC_MESSAGES);
    }
}
