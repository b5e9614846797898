// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.http.entity.ContentType;

import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;

/**
 * CPI data store entries: /api/v1/DataStoreEntries.
 */
public class DataStoreEntriesClient extends CpiBaseClient {

    public DataStoreEntriesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<DataStoreEntry> getDataStoreEntriesByMessageId(RequestContext requestContext, String messageId) {
        List<DataStoreEntry> entries = odataList(getJson(requestContext, API + "/DataStoreEntries?$filter="
            + encode("MessageId eq '" + messageId.replace("'", "''") + "'")), DataStoreEntry.class);
        entries.forEach(entry -> entry.setPayloadType(AdditionalPayloadType.DATA_STORE_ENTRY));
        return entries;
    }

    public DataStoreEntryPayload getDataStoreEntryPayload(RequestContext requestContext, DataStoreEntry entry) {
        return getDataStoreEntryPayload(requestContext, entry.getId(), entry.getDataStoreName(), entry.getIntegrationFlow(), entry.getType());
    }

    public DataStoreEntryPayload getDataStoreEntryPayload(RequestContext requestContext, String id, String dataStoreName,
                                                          String integrationFlow, String type) {
        byte[] archive = getBytes(requestContext, API + "/DataStoreEntries(Id=" + literal(id) + ",DataStoreName=" + literal(dataStoreName)
            + ",IntegrationFlow=" + literal(integrationFlow == null ? "" : integrationFlow) + ",Type=" + literal(type == null ? "" : type) + ")/$value");
        return DataStoreEntryParser.parseDataStoreEntryPayload(archive);
    }
}
