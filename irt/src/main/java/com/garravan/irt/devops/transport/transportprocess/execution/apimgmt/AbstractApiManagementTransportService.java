/*
 * Gives API management transport services a shared base on top of AbstractTransportService. The
 * constructor passes the persistence, mapping and landscape dependencies up to the parent class.
 * It keeps three collaborators for subclasses: the API proxy client, the key map entries client
 * and the target transport item handler. It also offers one helper that turns a plain key-to-value
 * map into the metadata object the key map entries client accepts.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.AbstractTransportService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApiManagementTransportService extends AbstractTransportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractApiManagementTransportService.class);

    /**
     * These are protected and final, so subclasses call the remote clients and the item handler
     * directly; they are set once in the constructor.
     */
    protected final ApiProxyObjectClient apiProxyObjectClient;
    protected final KeyMapEntriesClient keyMapEntriesClient;
    protected final TargetTransportItemHandler targetTransportItemHandler;

    protected AbstractApiManagementTransportService(
        TicketMapper ticketMapper,
        TransportMapper transportMapper,
        TransportMapper batchTransportMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        LandscapeService landscapeService,
        ObjectMapper jsonObjectMapper,
        TrackedObjectDao trackedObjectDao,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        ApiProxyObjectClient apiProxyObjectClient,
        KeyMapEntriesClient keyMapEntriesClient,
        AgentDao agentDao,
        TrackedObjectsServiceFacade trackedObjectsServiceFacade,
        TargetTransportItemHandler targetTransportItemHandler
    ) {
        // The parent constructor takes trackedObjectsServiceFacade before agentDao, the reverse of
        // this constructor's order, so keep the two in step when editing either signature.
        super(
            ticketMapper,
            transportMapper,
            batchTransportMapper,
            trackedObjectsMapper, blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService, trackedObjectsServiceFacade,
            agentDao
        );
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.targetTransportItemHandler = targetTransportItemHandler;
    }

    /**
     * Builds the metadata for one key value map: the name is the map id, the scope is "ENV", and
     * there is one value per map entry, each tagged with the map id. For example, id "kvm1" with
     * {a=1, b=2} gives the values (kvm1, a, 1) and (kvm1, b, 2), in the map's iteration order. An
     * empty map gives an empty value list, and a null map throws a NullPointerException at
     * entrySet().
     */
    protected KeyMapEntryMetaData createKeyMapEntryMetaData(String keyValueMapId, Map<String, String> keyToValueMap, boolean encrypted) {
        KeyMapEntryMetaData keyMapEntryMetaData = new KeyMapEntryMetaData();
        keyMapEntryMetaData.setName(keyValueMapId);
        keyMapEntryMetaData.setEncrypted(encrypted);
        keyMapEntryMetaData.setScope("ENV");
        // The loop appends through getKeyMapEntryValues(), so a fresh list is set before any entry
        // is added.
        keyMapEntryMetaData.setKeyMapEntryValues(new ArrayList<>());
        for (Map.Entry<String, String> localKeyToValueMap : keyToValueMap.entrySet()) {
            KeyMapEntryValue keyMapEntryValue = new KeyMapEntryValue(keyValueMapId, localKeyToValueMap.getKey(), localKeyToValueMap.getValue());
            keyMapEntryMetaData.getKeyMapEntryValues().add(keyMapEntryValue);
        }
        return keyMapEntryMetaData;
    }

}
