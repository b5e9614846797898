// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.data_store_entry;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class DataStoreEntry extends com.garravan.integration.cpi.entity.AdditionalPayloadEntry {

    private String dataStoreName;

    private String integrationFlow;

    private String type;
}
