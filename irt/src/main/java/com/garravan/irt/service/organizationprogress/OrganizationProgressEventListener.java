/*
 * Reports organization milestones to a remote license server over HTTP and remembers which event
 * types have already been delivered, so most types are sent once per organization. handle receives
 * an event asynchronously, holds a per-organization lock, loads the organization's license and the
 * stored set of delivered types, then decides whether to send. sendRequestToLicenseServer posts
 * the DTO and returns success as a boolean instead of throwing. Only on success does
 * saveOrganizationProgressEventTypesJson write the enlarged set back as a JSON payload. Inside a
 * transaction the lock is released only after that transaction completes, so the stored set is
 * committed before the next event for the organization reads it.
 */
package com.garravan.irt.service.organizationprogress;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.util.lock.Locker;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressDto;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEvent;
import com.garravan.irt.service.organizationprogress.dto.OrganizationProgressEventType;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class OrganizationProgressEventListener {

    private static final Logger log = LoggerFactory.getLogger(OrganizationProgressEventListener.class);
    /**
     * Created in the constructor rather than injected, so each listener instance has its own lock;
     * handle locks and unlocks it with the same organization id.
     */
    private final Locker eventHandlingOperationLocker;
    /**
     * The anonymous subclass keeps the full generic type, so Jackson reads the stored JSON array
     * into a Set of enum constants rather than a raw collection; duplicates in the payload
     * collapse.
     */
    private static final TypeReference<Set<OrganizationProgressEventType>> ORGANIZATION_PROGRESS_EVENT_TYPE_SET =
        new TypeReference<Set<OrganizationProgressEventType>>() {
        };

    private final IrtLicenseDao irtLicenseDao;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper jsonMapper;
    /**
     * These three values build the license server address in sendRequestToLicenseServer; the path
     * is fixed there.
     */
    private final String licenseServerScheme;
    private final String licenseServerHost;
    private final int licenseServerPort;

    public OrganizationProgressEventListener(
        IrtLicenseDao irtLicenseDao,
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper,
        @Value("${irt.license-server.scheme}") String licenseServerScheme,
        @Value("${irt.license-server.host}") String licenseServerHost,
        @Value("${irt.license-server.port}") int licenseServerPort
    ) {
        this.irtLicenseDao = irtLicenseDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.httpClientsFactory = httpClientsFactory;
        this.jsonMapper = jsonMapper;
        this.licenseServerScheme = licenseServerScheme;
        this.licenseServerHost = licenseServerHost;
        this.licenseServerPort = licenseServerPort;
        this.eventHandlingOperationLocker = new Locker();
    }

    /**
     * Runs on an async executor. Spring delivers the event after the publisher's transaction
     * commits, or at once when there was no transaction because fallbackExecution is true. The
     * handler then works in its own transaction.
     */
    @Async
    @TransactionalEventListener(fallbackExecution = true)
    @Transactional
    public void handle(OrganizationProgressEvent event) throws Exception {
        log.debug("handle(OrganizationProgressEvent event): {}", event);
        boolean batchMode = false;
        String organizationId = event.getOrganizationId();
        OrganizationProgressDto organizationProgressDto;
        // The lock is taken before any read, so two events for one organization cannot both see
        // the same old set and both send and save.
        eventHandlingOperationLocker.lock(organizationId);
        try {
            IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
            // Without a license there is no license id to report, so the event is dropped without
            // sending or recording.
            if (irtLicense == null) {
                log.warn("Can't find license for organization {}", organizationId);
                return;
            }
            String licenseId = irtLicense.getProductLicense().getLicenseId();
            OrganizationProgressEventType eventType = event.getEventType();
            ExternalConfigurationStoreEntry externalConfigurationStoreEntry = null;
            // Starts empty so an organization with no stored entry gets a fresh set; the entry
            // then stays null and the save step inserts instead of updating.
            Set<OrganizationProgressEventType> organizationProgressEventTypes = new HashSet<>();
            ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
            externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.ORGANIZATION_PROGRESS_EVENTS);
            List<ExternalConfigurationStoreEntry> externalConfigurationStoreEntries = 
                externalConfigurationStoreEntryDao.searchByCriteria(externalConfigurationStoreEntrySearchCriteria, batchMode);
            if (CollectionUtils.isNotEmpty(externalConfigurationStoreEntries)) {
                // Only the first matching entry is read and later updated; any further entries for
                // the same organization and type are left as they are.
                externalConfigurationStoreEntry = externalConfigurationStoreEntries.get(0);
                organizationProgressEventTypes = jsonMapper.readValue(externalConfigurationStoreEntry.getPayload(), ORGANIZATION_PROGRESS_EVENT_TYPE_SET);
                // Worked case: stored set {A}; event A returns here, while event B goes on to be
                // sent and saved as {A, B}. SYSTEM_STARTED never returns here, so it is sent on
                // every start even when already recorded.
                if (!OrganizationProgressEventType.SYSTEM_STARTED.equals(eventType) && organizationProgressEventTypes.contains(eventType)) {
                    // we should retry to send this event to the license server only in case of SYSTEM_STARTED
                    return;
                }
            }
            organizationProgressEventTypes.add(eventType);
            if (eventType == OrganizationProgressEventType.SYSTEM_STARTED) {
                organizationProgressDto = new OrganizationProgressDto(licenseId, organizationId, eventType);
                organizationProgressDto.getDeserializedAdditionalData().setGarravanVersion(event.getGarravanVersion());
                organizationProgressDto.getDeserializedAdditionalData().setJavaVersion(event.getJavaVersion());
                organizationProgressDto.getDeserializedAdditionalData().setLogonMode(event.getLogonMode());
                organizationProgressDto.getDeserializedAdditionalData().setDbType(event.getDbType());
                // Runs after the four setters, so it works on the filled-in values; other event
                // types skip both the setters and this call.
                organizationProgressDto.serializeAdditionalData();
            } else {
                organizationProgressDto = new OrganizationProgressDto(licenseId, organizationId, eventType);
            }
            boolean sentSuccessfully = sendRequestToLicenseServer(organizationProgressDto);
            // The set is saved only after a successful send, so a failed delivery leaves the type
            // unrecorded and the next event of that type tries again.
            if (sentSuccessfully) {
                saveOrganizationProgressEventTypesJson(externalConfigurationStoreEntry, organizationProgressEventTypes, organizationId, batchMode);
            }
        } finally {
            // Released from finally so the early returns and any thrown exception do not leave the
            // organization locked. Inside a transaction the release waits until it completes.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                // Deferring the unlock keeps other handlers for this organization waiting until
                // the insert or update above is committed or rolled back.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        eventHandlingOperationLocker.unlock(organizationId);
                    }
                });
            } else {
                eventHandlingOperationLocker.unlock(organizationId);
            }
        }
    }

    private boolean sendRequestToLicenseServer(OrganizationProgressDto organizationProgressDto) {
        // Built on every call from the injected scheme, host and port; encode() escapes the
        // components before conversion to a URI.
        URI getLicenseInfoUri = UriComponentsBuilder.newInstance()
            .scheme(licenseServerScheme).host(licenseServerHost).port(licenseServerPort)
            .path("/irt-lic/organization-progress").build().encode().toUri();
        try {
            log.debug("trying to send POST request to {}. OrganizationProgressDto: {}", getLicenseInfoUri, organizationProgressDto);
            RestTemplate restTemplate = httpClientsFactory.createRestTemplate();
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            HttpEntity<OrganizationProgressDto> requestEntity = new HttpEntity<>(organizationProgressDto, headers);
            // The response body is read as a String and discarded; reaching the next line is what
            // counts as success.
            restTemplate.exchange(getLicenseInfoUri, HttpMethod.POST, requestEntity, String.class);
            return true;
        } catch (Exception ex) {
            log.error("Can't send OrganizationProgressDto to the license server: {}", ExceptionUtils.getMessage(ex));
            return false;
        }
    }

    private void saveOrganizationProgressEventTypesJson(
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry,
        Set<OrganizationProgressEventType> organizationProgressEventTypes,
        String organizationId,
        boolean batchMode)

        throws JsonProcessingException {

        // Serializes the whole set, not just the new type, so the stored payload replaces the old
        // one in full.
        byte[] payload = jsonMapper.writeValueAsBytes(organizationProgressEventTypes);
        // A null entry means none was found in handle, so a new one is inserted; otherwise the
        // same object read there is updated, with payload size kept equal to the byte length.
        if (externalConfigurationStoreEntry == null) {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.ORGANIZATION_PROGRESS_EVENTS);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, batchMode);
        } else {
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, batchMode);
        }
    }
}
