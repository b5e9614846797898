// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.data_store_entry;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DataStoreEntryPayload {

    private byte[] body;

    private byte[] fullArchive;

    private java.util.List<com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty> headers = new java.util.ArrayList<>();
}
