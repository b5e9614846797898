// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.monitoring;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class NodeProcessStatisticCommandResponse {

    private Info info;

    /** Load of the node: CPU and memory usage. */
    @Data
    @NoArgsConstructor
    public static class Info {
        private Double cpu;
        private Double memory;
    }
}
