// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.partner_directory;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which Partner Directory parameters to read: all (no keys), those of one partner, or the listed
 * partner/parameter pairs.
 */
@Data
@NoArgsConstructor
public class PartnerDirectoryParameterFilterRequest {

    private List<PartnerDirectoryParameterKey> keys = new ArrayList<>();

    public PartnerDirectoryParameterFilterRequest(List<PartnerDirectoryParameterKey> keys) {
        this.keys = keys;
    }

    public PartnerDirectoryParameterFilterRequest(String pid) {
        this.keys.add(new PartnerDirectoryParameterKey(pid, null));
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PartnerDirectoryParameterKey {
        private String pid;
        private String id;
    }
}
