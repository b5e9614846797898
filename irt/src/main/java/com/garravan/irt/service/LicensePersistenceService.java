/*
 * Keeps an organization's product license and its per-object license items in step with a remote
 * license server and with the local database. Reads build an IrtLicense from the stored row, its
 * items, the organization's agents and their latest tracked objects, then attach usage counts as
 * IrtLicenseActualData. Writes go over HTTP to paths under /irt-lic/license on the configured
 * scheme, host and port, and every call carries the license id in a license-id header. A 200 reply
 * to the sync call is parsed as a ProductLicense and saved by createOrUpdateProductLicense, which
 * for an existing license replaces the stored items. Error replies become LicenseException with
 * the server's message, while transport or parsing failures become
 * LicenseServerConnectionException holding an UploadLicenseRequestDto and an HTML message asking
 * the user to carry the request to the server by hand.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.IrtLicenseItemSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.license.SignObjectLicenseRequest;
import com.garravan.irt.common.dto.license.UploadLicenseRequestDto;
import com.garravan.irt.common.dto.request.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.LicenseServerConnectionException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.event.LicenseCreatedEvent;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseActualData;
import com.garravan.irt.common.model.license.IrtLicenseItem;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.ConsumerDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class LicensePersistenceService {

    private static final Logger log = LoggerFactory.getLogger(LicensePersistenceService.class);

    /**
     * Scheme, host and port come from the irt.license-server.* properties; every request URI and
     * the link in connection error messages are built from these three values.
     */
    private final String licenseServerScheme;
    private final String licenseServerHost;
    private final int licenseServerPort;
    private final TicketDao ticketDao;
    private final ConsumerDao consumerDao;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final IrtLicenseDao irtLicenseDao;

    /**
     * Used only to load IFLOW integration objects while migrating item hashes.
     */
    private final IntegrationObjectService integrationObjectService;

    /**
     * Serializes every request body and parses ProductLicense and ErrorResponse replies.
     */
    private final ObjectMapper jsonMapper;

    /**
     * A new HttpClient is created from this factory for each server call; no client is kept in a
     * field.
     */
    private final HttpClientsFactory httpClientsFactory;

    /**
     * Publishes LicenseCreatedEvent when a sync stores a license that the organization did not
     * have before.
     */
    private final ApplicationEventPublisher eventPublisher;

    public LicensePersistenceService(
        @Value("${irt.license-server.scheme}") String licenseServerScheme,
        @Value("${irt.license-server.host}") String licenseServerHost,
        @Value("${irt.license-server.port}") int licenseServerPort,
        TicketDao ticketDao,
        ConsumerDao consumerDao,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        TrackedObjectDao trackedObjectDao,
        AgentDao agentDao,
        IrtLicenseDao irtLicenseDao,
        IntegrationObjectService integrationObjectService,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        ApplicationEventPublisher eventPublisher
    ) {
        this.licenseServerScheme = licenseServerScheme;
        this.licenseServerHost = licenseServerHost;
        this.licenseServerPort = licenseServerPort;
        this.ticketDao = ticketDao;
        this.consumerDao = consumerDao;
        this.jsonMapper = jsonMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
        this.irtLicenseDao = irtLicenseDao;
        this.integrationObjectService = integrationObjectService;
        this.httpClientsFactory = httpClientsFactory;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Loads the stored license and fills in its items and usage counts. throwExceptionIfNotFound
     * chooses between a LicenseException and a null return when the organization has no license.
     * Items get their name, activity, type and tracked object id from the latest tracked object
     * whose hash matches, found on the agent with the item's systemId.
     */
    public IrtLicense getIrtLicenseByOrganizationId(String organizationId, boolean throwExceptionIfNotFound, boolean batchMode) {
        log.debug("#getIrtLicenseByOrganizationId: organizationId={}, throwExceptionIfNotFound={}, batchMode={}", organizationId, throwExceptionIfNotFound, batchMode);

        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);

        // This check must run before the null return below, otherwise a missing license would come
        // back as null even when the caller asked for an exception.
        if (throwExceptionIfNotFound && irtLicense == null) {
            throw new LicenseException("Cannot find License for current Organization");
        }
        if (irtLicense == null) {
            return null;
        }

        // Agents are keyed by systemId because license items refer to systems by systemId, while
        // tracked objects are searched by agent id.
        List<Agent> agents = getAllAgentsOfOrganization(organizationId, batchMode);
        Map<String, Agent> systemIdToAgentMap = Utils.buildIdToObjectMap(agents, Agent::getSystemId);

        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);
        irtLicenseItemSearchCriteria.setLicenseId(irtLicense.getId());
        List<IrtLicenseItem> allIrtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);
        // The hash serves as the name fallback, so items with no matching tracked object, or with
        // a systemId that has no agent, still carry a non-null objectName.
        for (IrtLicenseItem irtLicenseItem : allIrtLicenseItems) {
            irtLicenseItem.setObjectName(irtLicenseItem.getObjectHash());
        }
        // Groups items per systemId so tracked objects are fetched with one query per system
        // rather than one per item.
        Map<String, List<IrtLicenseItem>> systemIdToIrtLicenseItemsMap = Utils.buildMultiValueMapFromList(
            allIrtLicenseItems,
            IrtLicenseItem::getSystemId, IrtLicenseItem::getSelf
        );

        for (Map.Entry<String, List<IrtLicenseItem>> entry : systemIdToIrtLicenseItemsMap.entrySet()) {
            String systemId = entry.getKey();

            // Items of a system with no agent in this organization keep their fallback name and
            // get no tracked object data.
            if (!systemIdToAgentMap.containsKey(systemId)) {
                continue;
            }

            List<IrtLicenseItem> irtLicenseItemsForSystemId = entry.getValue();
            Map<String, IrtLicenseItem> hashToIrtLicenseItemMap = Utils.buildIdToObjectMap(irtLicenseItemsForSystemId, IrtLicenseItem::getObjectHash);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setAgentId(systemIdToAgentMap.get(systemId).getId());
            trackedObjectSearchCriteria.setHashes(new ArrayList<>(hashToIrtLicenseItemMap.keySet()));
            // Only the latest version of each tracked object is wanted, so each hash maps to the
            // current name, type and deleted flag.
            trackedObjectSearchCriteria.setIsLastObjects(true);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                IrtLicenseItem irtLicenseItem = hashToIrtLicenseItemMap.get(trackedObject.getHash());

                irtLicenseItem.setTrackedObjectId(trackedObject.getId());
                irtLicenseItem.setObjectName(trackedObject.getName());
                // An item counts as active only while its tracked object is not deleted.
                irtLicenseItem.setActive(!trackedObject.isDeleted());
                irtLicenseItem.setObjectType(trackedObject.getObjectType());
            }
        }

        // Counts are computed over every item, including those skipped above, because they read
        // only each item's ObjectLicense.
        IrtLicenseActualData irtLicenseActualData = buildIrtLicenseActualData(allIrtLicenseItems, agents, organizationId, batchMode);

        irtLicense.setIrtLicenseItems(allIrtLicenseItems);
        irtLicense.setActualData(irtLicenseActualData);

        return irtLicense;
    }

    /**
     * Collects usage figures for the license: agent and ticket counts from the DAOs, systems with
     * git integration, systems being monitored, and how many items hold each license kind.
     */
    private IrtLicenseActualData buildIrtLicenseActualData(List<IrtLicenseItem> allIrtLicenseItems, List<Agent> agents, String organizationId, boolean batchMode) {
        IrtLicenseActualData irtLicenseActualData = new IrtLicenseActualData();
        // The agent count comes from the DAO's licensed-agent count, not from the agents list;
        // that list, which holds every agent of the organization, is used only for the git
        // integration count.
        irtLicenseActualData.setAgentsCount(
            agentDao.getCountOfLicensedAgentsByOrganizationId(organizationId, batchMode)
        );
        irtLicenseActualData.setDevelopmentTicketsCount(
            ticketDao.getCountOfTicketsByTypeOrganizationId(TicketType.DEVELOPMENT, organizationId, batchMode)
        );
        irtLicenseActualData.setMigrationTicketsCount(
            ticketDao.getCountOfTicketsByTypeOrganizationId(TicketType.MIGRATION, organizationId, batchMode)
        );

        int systemsWithGitIntegrationCount = 0;
        for (Agent agent : agents) {
            if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()) {
                systemsWithGitIntegrationCount++;
            }
        }
        irtLicenseActualData.setSystemsWithGitIntegrationCount(systemsWithGitIntegrationCount);

        // Monitored systems are counted as distinct agent ids among the organization's consumers;
        // for example consumers on agents A, A and B give a count of 2.
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        List<Consumer> consumers = consumerDao.searchByCriteria(consumerSearchCriteria, batchMode);
        Set<String> agentIdsHavingConsumers = Utils.getValuesSet(consumers, Consumer::getAgentId);
        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        irtLicenseActualData.setSystemsForMonitoringCount(countOfAgentsHavingConsumers);

        int testingObjectsLicensesCount = 0;
        int devOpsObjectsLicensesCount = 0;
        int migrationObjectsLicensesCount = 0;
        // One item may add to several counters: an item licensed for testing and migration raises
        // both the testing and the migration counts, so the three totals can add up to more than
        // the number of items.
        for (IrtLicenseItem irtLicenseItem : allIrtLicenseItems) {
            ObjectLicense objectLicense = irtLicenseItem.getObjectLicense();
            if (objectLicense.isTesting()) {
                testingObjectsLicensesCount++;
            }
            if (objectLicense.isDevOps()) {
                devOpsObjectsLicensesCount++;
            }
            if (objectLicense.isMigration()) {
                migrationObjectsLicensesCount++;
            }
        }

        irtLicenseActualData.setTestingObjectsLicensesCount(testingObjectsLicensesCount);
        irtLicenseActualData.setDevOpsObjectsLicensesCount(devOpsObjectsLicensesCount);
        irtLicenseActualData.setMigrationObjectsLicensesCount(migrationObjectsLicensesCount);

        return irtLicenseActualData;
    }

    /**
     * With Propagation.NEVER, Spring throws if this is called inside an existing transaction; the
     * lookup runs with batchMode false.
     */
    @Transactional(propagation = Propagation.NEVER)
    public ProductLicense getProductLicense(String organizationId) {
        return getProductLicense(organizationId, false);
    }

    /**
     * Unlike getIrtLicenseByOrganizationId this reads only the license row and never loads items
     * or counts; a missing license always raises LicenseException.
     */
    public ProductLicense getProductLicense(String organizationId, boolean batchMode) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);

        if (irtLicense == null) {
            throw new LicenseException("Cannot find License for current Organization");
        }

        return irtLicense.getProductLicense();
    }

    /**
     * Returns the object licenses of the items stored for the agent's systemId whose hash is in
     * the given list; hashes with no item add nothing, so the result can be shorter than the list.
     */
    public List<ObjectLicense> getObjectLicenses(Agent agent, List<String> hashes, String organizationId, boolean batchMode) {
        log.debug("#getObjectLicenses(Agent agent, List<String> hashes, String organizationId, boolean batchMode): {}, {}, {}, {}", agent, hashes, organizationId, batchMode);

        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);

        irtLicenseItemSearchCriteria.setAgentSystemId(agent.getSystemId());
        irtLicenseItemSearchCriteria.setHashes(hashes);

        List<IrtLicenseItem> irtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);
        List<ObjectLicense> objectLicenses = Utils.getValuesList(irtLicenseItems, IrtLicenseItem::getObjectLicense);

        return objectLicenses;
    }

    /**
     * Looks up one item by systemId and hash; returns null when none exists and throws when the
     * pair is not unique.
     */
    public ObjectLicense getObjectLicense(String systemId, String hash, String organizationId, boolean batchMode) {
        log.debug("#getObjectLicense(String systemId, String hash, String organizationId, boolean batchMode): {}, {}, {}, {}", systemId, hash, organizationId, batchMode);

        IrtLicenseItemSearchCriteria irtLicenseItemSearchCriteria = new IrtLicenseItemSearchCriteria(organizationId);

        irtLicenseItemSearchCriteria.setAgentSystemId(systemId);
        irtLicenseItemSearchCriteria.setHashes(Collections.singletonList(hash));

        List<IrtLicenseItem> irtLicenseItems = irtLicenseDao.searchByCriteria(irtLicenseItemSearchCriteria, batchMode);

        // For example, two stored items with the same systemId and hash give a LicenseException
        // that reports 2 objects found, instead of returning one of them at random.
        if (CollectionUtils.size(irtLicenseItems) > 1) {
            throw new LicenseException(String.format("There should be only one object with systemId %s and hash %s but %d objects were found", systemId, hash, CollectionUtils.size(irtLicenseItems)));
        }
        if (CollectionUtils.isEmpty(irtLicenseItems)) {
            return null;
        }

        return irtLicenseItems.get(0).getObjectLicense();
    }

    /**
     * Asks the license server to sign object licenses for the requested objects, then re-syncs so
     * the new items are stored locally. The organization must already have a license, otherwise
     * getIrtLicenseByOrganizationId throws before anything is sent.
     */
    @Transactional
    public void requestObjectLicenses(List<RequestObjectLicenseDto> requestObjectLicenseDtoList, String organizationId) {
        boolean batchMode = true;
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, true, true);

        List<SignObjectLicenseRequest> objectLicenseRequests = new ArrayList<>();
        List<String> validationErrors = new ArrayList<>();
        for (RequestObjectLicenseDto requestObjectLicenseDto : requestObjectLicenseDtoList) {
            // A request with none of testing, devOps and migration set is rejected; all such
            // entries are collected first so the final message lists every one, one per line,
            // rather than only the first.
            if (!requestObjectLicenseDto.isTesting() && !requestObjectLicenseDto.isDevOps() && !requestObjectLicenseDto.isMigration()) {
                validationErrors.add(
                    String.format(
                        "At least one option must be chosen for object %s (%s). Otherwise, remove it from the request.",
                        requestObjectLicenseDto.getObjectName(), requestObjectLicenseDto.getSystemId()
                    )
                );
            } else {
                // The server gets the SHA-256 hex digest of the object name rather than the name
                // itself, plus the object type's enum name and the three flags.
                objectLicenseRequests.add(
                    SignObjectLicenseRequest.create(
                        requestObjectLicenseDto.getSystemId(),
                        DigestUtils.sha256Hex(requestObjectLicenseDto.getObjectName()),
                        requestObjectLicenseDto.getObjectType().name(),
                        requestObjectLicenseDto.isTesting(),
                        requestObjectLicenseDto.isDevOps(),
                        requestObjectLicenseDto.isMigration()
                    )
                );
            }
        }

        // Validation fails before any network call, so a partly invalid request sends nothing; an
        // empty request list passes and posts an empty JSON array.
        if (!validationErrors.isEmpty()) {
            throw new IllegalArgumentException(StringUtils.join(validationErrors, "\n"));
        }

        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                .scheme(licenseServerScheme)
                .host(licenseServerHost)
                .port(licenseServerPort)
                .path("/irt-lic/license/objects")
                .build()
                .encode()
                .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            // The license id travels in a header; the body holds only the list of sign requests.
            request.setHeader("license-id", irtLicense.getId());

            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(objectLicenseRequests), ContentType.APPLICATION_JSON));

            HttpResponse response = null;
            try {
                response = client.execute(request);
                // Only status 200 counts as success; any other status, including other 2xx codes,
                // goes to the error branch.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                        log.debug("Sign license response: {}", responseBody);
                        // The signed licenses come back through a full sync with a null license
                        // id, which resolves the id from the stored license; with batchMode true
                        // it does not upload actual data afterwards.
                        syncLicense(null, organizationId, true);
                        break;
                    default:
                        ErrorResponse errorResponse;
                        try {
                            // responseBody is the variable declared in the 200 case, since the
                            // cases of a switch share one scope; here it is only assigned.
                            responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                            errorResponse = jsonMapper.readValue(responseBody, ErrorResponse.class);
                        } catch (Exception ex) {
                            // When the error body cannot be parsed, the exception carries the
                            // license id, current counts and the sign requests so the user can
                            // submit them to the server manually.
                            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(irtLicense.getId(), irtLicense.getActualData(), objectLicenseRequests);
                            throw new LicenseServerConnectionException(
                                buildErrorMessageForLicenseServerConnectionException(
                                    "Cannot parse error response",
                                    ex
                                ),
                                ex,
                                uploadLicenseRequestDto
                            );
                        }
                        // A parsed error becomes a LicenseException with the server's own message,
                        // which the outer catch passes on unchanged.
                        throw new LicenseException(errorResponse.getMessage());
                }
            } finally {
                // The response is closed on every path, including when reading the body or parsing
                // it throws.
                HttpClientUtils.closeQuietly(response);
            }
        } catch (LicenseException ex) {
            throw ex;
        } catch (Exception ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(irtLicense.getId(), irtLicense.getActualData(), objectLicenseRequests);
            throw new LicenseServerConnectionException(
                buildErrorMessageForLicenseServerConnectionException(
                    "Connection to the License Server is failed",
                    ex
                ),
                ex,
                uploadLicenseRequestDto
            );
        }
    }

    /**
     * Shortcut that syncs without uploading actual data afterwards.
     */
    @Transactional
    public void syncLicense(String licenseId, String organizationId, boolean batchMode) {
        syncLicense(licenseId, organizationId, false, batchMode);
    }

    /**
     * Pulls the current product license from the server and stores it. A null licenseId means the
     * organization's stored license is used; a given licenseId is used to create a license when
     * none is stored, and must equal the stored id otherwise. When a license already existed and
     * the flag is set, fresh counts are uploaded after the items are replaced.
     */
    @Transactional
    public void syncLicense(String licenseId, String organizationId, boolean needToSendActualDataAfterReceivingResponseFromLicenseServer, boolean batchMode) {
        // The license id itself is not written to the log.
        log.debug("#syncLicense: licenseId=..., organizationId={}, needToSendActualDataAfterReceivingResponseFromLicenseServer={}, batchMode={}", organizationId, needToSendActualDataAfterReceivingResponseFromLicenseServer, batchMode);

        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, batchMode);

        if (licenseId == null) {
            if (irtLicense == null) {
                throw new LicenseException("Couldn't find license for current organization, provide license id to synchronize it");
            }

            licenseId = irtLicense.getId();
        } else {
            // A different id for an organization that already has a license is rejected rather
            // than replacing the license.
            if (irtLicense != null && !irtLicense.getId().equals(licenseId)) {
                throw new IllegalArgumentException("License is already configured for current organization");
            }
        }

        // Runs before the actual data is built and sent, so a pending IFlow hash rehash on the
        // server happens before the server answers the sync.
        migrateIFlowObjectHashesIfNecessary(irtLicense, organizationId, batchMode);

        // With no stored license the server receives an empty IrtLicenseActualData; otherwise the
        // counts built while loading the license are sent.
        IrtLicenseActualData irtLicenseActualData = irtLicense != null ? irtLicense.getActualData() : new IrtLicenseActualData();
        // Adds one short entry per stored item (systemId, hash, type name or null, active flag) to
        // the data sent to the server.
        initIrtLicenseItemShortDataList(irtLicenseActualData, irtLicense);

        syncLicense(irtLicense, licenseId, irtLicenseActualData, organizationId, batchMode);

        // The counts are rebuilt from the items just stored by the sync, so the upload reflects
        // the license the server returned rather than the one loaded at the start.
        if (irtLicense != null && needToSendActualDataAfterReceivingResponseFromLicenseServer) {
            List<Agent> agents = getAllAgentsOfOrganization(organizationId, batchMode);
            uploadIrtLicenseActualData(licenseId, buildIrtLicenseActualData(irtLicense.getIrtLicenseItems(), agents, organizationId, batchMode));
        }

        // The event fires only when the sync created the license; updates of an existing license
        // publish nothing.
        if (irtLicense == null) {
            eventPublisher.publishEvent(new LicenseCreatedEvent());
        }
    }

    /**
     * Posts the actual data to the server and, on 200, stores the returned ProductLicense;
     * irtLicense may be null, in which case a new license row is inserted.
     */
    private void syncLicense(IrtLicense irtLicense, String licenseId, IrtLicenseActualData irtLicenseActualData, String organizationId, boolean batchMode) {
        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                .scheme(licenseServerScheme)
                .host(licenseServerHost)
                .port(licenseServerPort)
                .path("/irt-lic/license")
                .build()
                .encode()
                .toUri();
            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPost request = new HttpPost(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", licenseId);

            // The body is the whole actual data object, including the item short data list filled
            // in by the caller.
            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(irtLicenseActualData), ContentType.APPLICATION_JSON));

            HttpResponse response = null;
            try {
                response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    ProductLicense productLicense = jsonMapper.readValue(responseBody, ProductLicense.class);
                    createOrUpdateProductLicense(irtLicense, productLicense, organizationId, batchMode);
                } else {
                    // handleLicenseErrorResponse always throws, so a non-200 reply never reaches
                    // the store step.
                    handleLicenseErrorResponse(response, licenseId, irtLicenseActualData);
                }
            } finally {
                HttpClientUtils.closeQuietly(response);
            }
        } catch (LicenseException ex) {
            throw ex;
        } catch (Throwable ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(licenseId, irtLicenseActualData, null);
            throw new LicenseServerConnectionException(
                buildErrorMessageForLicenseServerConnectionException(
                    "Connection to the License Server is failed",
                    ex
                ),
                ex,
                uploadLicenseRequestDto
            );
        }
    }

    /**
     * Sends usage counts with PUT to the actual-data path; a 200 reply needs no further handling.
     */
    private void uploadIrtLicenseActualData(String licenseId, IrtLicenseActualData irtLicenseActualData) {
        try {
            URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
                .scheme(licenseServerScheme)
                .host(licenseServerHost)
                .port(licenseServerPort)
                .path("/irt-lic/license/actual-data")
                .build()
                .encode()
                .toUri();
            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPut request = new HttpPut(getLicenseInfoUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", licenseId);

            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(irtLicenseActualData), ContentType.APPLICATION_JSON));

            HttpResponse response = null;
            try {
                response = client.execute(request);
                // Any status other than 200 is turned into an exception, so the caller learns when
                // the upload was refused.
                if (response.getStatusLine().getStatusCode() != 200) {
                    handleLicenseErrorResponse(response, licenseId, irtLicenseActualData);
                }
            } finally {
                HttpClientUtils.closeQuietly(response);
            }
        } catch (LicenseException ex) {
            throw ex;
        } catch (Throwable ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(licenseId, irtLicenseActualData, null);
            throw new LicenseServerConnectionException(
                buildErrorMessageForLicenseServerConnectionException(
                    "Connection to the License Server is failed",
                    ex
                ),
                ex,
                uploadLicenseRequestDto
            );
        }
    }

    /**
     * Always throws: a LicenseException with the server's message when the body parses as an
     * ErrorResponse, otherwise a LicenseServerConnectionException carrying the license id and
     * actual data.
     */
    private void handleLicenseErrorResponse(HttpResponse response, String licenseId, IrtLicenseActualData irtLicenseActualData) {
        ErrorResponse errorResponse;

        try {
            String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
            errorResponse = jsonMapper.readValue(responseBody, ErrorResponse.class);
        } catch (Exception ex) {
            UploadLicenseRequestDto uploadLicenseRequestDto = new UploadLicenseRequestDto(licenseId, irtLicenseActualData, null);
            throw new LicenseServerConnectionException(
                buildErrorMessageForLicenseServerConnectionException(
                    "Cannot parse error response",
                    ex
                ),
                ex,
                uploadLicenseRequestDto
            );
        }
        // The message may be null if the server's JSON lacks a message field.
        throw new LicenseException(errorResponse.getMessage());
    }

    /**
     * Stores a ProductLicense supplied by the caller without contacting the license server,
     * creating or updating the organization's license.
     */
    @Transactional
    public void saveProductLicenseByModel(ProductLicense productLicense, String organizationId) {
        boolean batchMode = true;
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, batchMode);

        // The supplied license must have the same id as any license the organization already has;
        // otherwise nothing is stored.
        if (irtLicense != null && !irtLicense.getId().equals(productLicense.getLicenseId())) {
            throw new IllegalArgumentException("License is already configured for current organization");
        }

        createOrUpdateProductLicense(irtLicense, productLicense, organizationId, batchMode);
    }

    /**
     * Rehashes license items of IFlows on CPI systems once per license. Each step can end the work
     * early: no license or migration already flagged, no candidate items, or no IFlow whose old
     * hash matches. Only a 200 reply from the server sets the flag, so the check repeats on later
     * syncs until then.
     */
    private void migrateIFlowObjectHashesIfNecessary(IrtLicense irtLicense, String organizationId, boolean batchMode) {
        if (irtLicense == null || irtLicense.getDeserializedAdditionalData().isIflowHashesMigrationCompletedOrNotNeeded()) {
            return;
        }

        Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems = buildAgentIdToIrtLicenseItemsMap(irtLicense, organizationId, batchMode);
        if (MapUtils.isEmpty(agentIdToIrtLicenseItems)) {
            return;
        }

        Map<String, String> systemIdAndOldHashToNewHash = buildSystemIdAndOldHashToNewHashMap(agentIdToIrtLicenseItems, organizationId, batchMode);
        if (MapUtils.isEmpty(systemIdAndOldHashToNewHash)) {
            return;
        }

        changeHashesForIFlows(irtLicense, systemIdAndOldHashToNewHash, batchMode);
    }

    /**
     * Groups, by agent id, the items that sit on a CPI system and have no tracked object id,
     * meaning no latest tracked object matched their hash while the license was loaded.
     */
    private Map<String, List<IrtLicenseItem>> buildAgentIdToIrtLicenseItemsMap(IrtLicense irtLicense, String organizationId, boolean batchMode) {
        Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems = new HashMap<>();

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Only CPI agents are searched, so items on systems of other platforms are never rehashed.
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> cpiAgents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Map<String, Agent> systemIdToCpiAgent = Utils.buildIdToObjectMap(cpiAgents, Agent::getSystemId);

        for (IrtLicenseItem irtLicenseItem : irtLicense.getIrtLicenseItems()) {
            if (!systemIdToCpiAgent.containsKey(irtLicenseItem.getSystemId())) {
                continue;
            }

            if (irtLicenseItem.getTrackedObjectId() == null) {
                Agent agent = systemIdToCpiAgent.get(irtLicenseItem.getSystemId());
                List<IrtLicenseItem> irtLicenseItems = agentIdToIrtLicenseItems.computeIfAbsent(agent.getId(), k -> new ArrayList<>());
                irtLicenseItems.add(irtLicenseItem);
            }
        }

        return agentIdToIrtLicenseItems;
    }

    /**
     * @return Map<String, String> { 'systemId' + 'current old hash' -> newHash }
     */
    private Map<String, String> buildSystemIdAndOldHashToNewHashMap(Map<String, List<IrtLicenseItem>> agentIdToIrtLicenseItems, String organizationId, boolean batchMode) {
        Map<String, String> systemIdAndOldHashToNewHash = new HashMap<>();

        for (Map.Entry<String, List<IrtLicenseItem>> entry : agentIdToIrtLicenseItems.entrySet()) {
            String agentId = entry.getKey();
            List<IrtLicenseItem> irtLicenseItems = entry.getValue();

            // Old hashes are matched per agent, so the same hash on two systems cannot be
            // confused.
            Map<String, IrtLicenseItem> oldHashToIrtLicenseItem = Utils.buildIdToObjectMap(irtLicenseItems, IrtLicenseItem::getObjectHash);

            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setAgentId(agentId);
            integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
            integrationObjectSearchCriteria.setInitObjectData(true);
            // setInitObjectData(true) is needed because the new hash is read from the CPI-specific
            // object data below.
            List<IntegrationObject> integrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

            for (IntegrationObject integrationObject : integrationObjects) {
                // The old hash is the SHA-256 hex digest of the entity title; the new one is the
                // digest of the technical name.
                String oldHash = DigestUtils.sha256Hex(integrationObject.getEntityTitle());
                if (oldHashToIrtLicenseItem.containsKey(oldHash)) {
                    IrtLicenseItem irtLicenseItem = oldHashToIrtLicenseItem.get(oldHash);

                    CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    String newHash = DigestUtils.sha256Hex(cpiIntegrationObjectData.getTechnicalName());

                    // The key is systemId followed directly by the old hash, with no separator;
                    // for example systemId "S1" and hash "abc" give key "S1abc".
                    systemIdAndOldHashToNewHash.put(irtLicenseItem.getSystemId() + irtLicenseItem.getObjectHash(), newHash);
                }
            }
        }

        return systemIdAndOldHashToNewHash;
    }

    /**
     * @param systemIdAndOldHashToNewHash - { 'systemId' + 'current old hash' -> newHash }
     */
    private void changeHashesForIFlows(IrtLicense irtLicense, Map<String, String> systemIdAndOldHashToNewHash, boolean batchMode) {
        // Sends the old-to-new hash map to the server with PUT and records success in the
        // license's additional data. Every failure, whether a non-200 reply or an exception, is
        // only logged, so a sync continues even when the rehash did not happen.
        try {
            URI changeHashesForIFlowsUri = UriComponentsBuilder.newInstance()
                .scheme(licenseServerScheme)
                .host(licenseServerHost)
                .port(licenseServerPort)
                .path("/irt-lic/license/change-hashes-for-iflows")
                .build()
                .encode()
                .toUri();

            HttpClient client = httpClientsFactory.createHttpClient();
            HttpPut request = new HttpPut(changeHashesForIFlowsUri);
            request.setHeader("Content-type", "application/json");
            request.setHeader("license-id", irtLicense.getId());

            request.setEntity(new StringEntity(jsonMapper.writeValueAsString(systemIdAndOldHashToNewHash), ContentType.APPLICATION_JSON));

            HttpResponse response = null;
            try {
                response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // The flag is serialized into the additional data and written back, so later
                    // syncs skip the migration.
                    irtLicense.getDeserializedAdditionalData().setIflowHashesMigrationCompletedOrNotNeeded(true);
                    irtLicense.serializeAdditionalData();
                    irtLicenseDao.updateAdditionalData(irtLicense, batchMode);
                } else {
                    // The error body is logged as raw text and not parsed, and nothing is thrown.
                    String responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    log.error("Can't change hashes for IFlows due to: {}", responseBody);
                }
            } finally {
                HttpClientUtils.closeQuietly(response);
            }
        } catch (Exception ex) {
            log.error("Can't change hashes for IFlows due to: ", ex);
        }
    }

    /**
     * Saves the product license data and, for an existing license, replaces all its items with one
     * item per object license. The object licenses are detached while the license data is
     * serialized and put back at the end, so the caller's ProductLicense is unchanged afterwards.
     */
    private void createOrUpdateProductLicense(IrtLicense existentIrtLicense, ProductLicense productLicense, String organizationId, boolean batchMode) {
        List<ObjectLicense> objectLicenses = productLicense.getObjectLicenses();
        // Clearing the list before serializeLicenseData keeps the object licenses out of the
        // license data; they are stored as separate item rows instead.
        productLicense.setObjectLicenses(null);
        if (existentIrtLicense == null) {
            IrtLicense irtLicense = new IrtLicense();
            irtLicense.setId(productLicense.getLicenseId());
            irtLicense.setOrganizationId(organizationId);
            irtLicense.setProductLicense(productLicense);
            irtLicense.serializeLicenseData();
            // A license created here is flagged so migrateIFlowObjectHashesIfNecessary returns at
            // once for it.
            irtLicense.getDeserializedAdditionalData().setIflowHashesMigrationCompletedOrNotNeeded(true);
            irtLicense.serializeAdditionalData();
            // The new license is inserted without item rows.
            irtLicenseDao.insert(irtLicense, batchMode);
        } else {
            existentIrtLicense.setProductLicense(productLicense);
            existentIrtLicense.serializeLicenseData();
            irtLicenseDao.updateLicenseData(existentIrtLicense, batchMode);

            // Items are deleted and re-inserted rather than merged, so items missing from the
            // server's reply disappear and the in-memory list is rebuilt to match the stored rows.
            irtLicenseDao.deleteLicenseItemsByLicenseId(existentIrtLicense.getId(), batchMode);
            existentIrtLicense.getIrtLicenseItems().clear();

            // An item built here has no tracked object data, name or active flag; those are filled
            // in only when the license is loaded again.
            for (ObjectLicense objectLicense : objectLicenses) {
                IrtLicenseItem irtLicenseItem = new IrtLicenseItem();
                irtLicenseItem.setOrganizationId(organizationId);
                irtLicenseItem.setLicenseId(existentIrtLicense.getId());
                irtLicenseItem.setSystemId(objectLicense.getSystemId());
                irtLicenseItem.setObjectHash(objectLicense.getObjectHash());
                irtLicenseItem.setObjectLicense(objectLicense);
                irtLicenseItem.serializeLicenseItemData();

                irtLicenseDao.insertIrtLicenseItem(irtLicenseItem, batchMode);

                existentIrtLicense.getIrtLicenseItems().add(irtLicenseItem);
            }
        }
        productLicense.setObjectLicenses(objectLicenses);
    }

    /**
     * Builds an HTML message naming the failure and linking to the server's web page, where the
     * user can paste the request and copy back the response.
     */
    private String buildErrorMessageForLicenseServerConnectionException(String beginningOfMessage, Throwable ex) {
        StringBuilder licenseServerUrlBuilder = new StringBuilder();
        licenseServerUrlBuilder.append(licenseServerScheme);
        licenseServerUrlBuilder.append("://");
        licenseServerUrlBuilder.append(licenseServerHost);
        if ("https".equals(licenseServerScheme) && licenseServerPort != 443 || "http".equals(licenseServerScheme) && licenseServerPort != 80) {
            licenseServerUrlBuilder.append(":");
            licenseServerUrlBuilder.append(licenseServerPort);
        }

        String licenseServerUrl = licenseServerUrlBuilder.toString();

        // The exception text is HTML-escaped because the message holds an anchor tag, so
        // characters like < in the text appear literally instead of being read as markup.
        String errorMessage = String.format(
            "%s: %s.\n" +
                "Please copy 'Request to the License Server' and paste it to the License Server: " +
                "<a target=\"_blank\" href=\"%s/irt-lic/#/\">%s/irt-lic/#/</a>.\n" +
                "Then copy/paste the response from the License Server to 'Response from the License Server' field and click 'Save'",
            beginningOfMessage,
            StringEscapeUtils.escapeHtml4(ex.getMessage()),
            licenseServerUrl,
            licenseServerUrl
        );

        return errorMessage;
    }

    /**
     * All agents of the organization, with no platform filter.
     */
    private List<Agent> getAllAgentsOfOrganization(String organizationId, boolean batchMode) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * Does nothing when there is no license or it has no items; otherwise appends to the list
     * already held by the actual data, without clearing it first.
     */
    private void initIrtLicenseItemShortDataList(IrtLicenseActualData irtLicenseActualData, IrtLicense irtLicense) {
        if (irtLicense == null || CollectionUtils.isEmpty(irtLicense.getIrtLicenseItems())) {
            return;
        }
        for (IrtLicenseItem irtLicenseItem : irtLicense.getIrtLicenseItems()) {
            // The object type is sent as its toString value, or null when the item has no tracked
            // object type.
            irtLicenseActualData.getIrtLicenseItemShortDataList().add(new IrtLicenseActualData.IrtLicenseItemShortData(
                irtLicenseItem.getSystemId(),
                irtLicenseItem.getObjectHash(),
                irtLicenseItem.getObjectType() != null ? irtLicenseItem.getObjectType().toString() : null,
                irtLicenseItem.isActive()
            ));
        }
    }

    // for handling errors from the License Server
    private static class ErrorResponse {

        private int status;
        private String message;

        /**
         * Jackson needs the no-argument constructor and the setters to bind status and message
         * from the server's JSON.
         */
        public ErrorResponse() {

        }

        public ErrorResponse(final int status, final String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public void setStatus(final int status) {
            this.status = status;
        }

        public void setMessage(final String message) {
            this.message = message;
        }
    }

}
