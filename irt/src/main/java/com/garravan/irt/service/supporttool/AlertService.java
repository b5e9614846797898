/*
 * Reads, updates and deletes alerts within one organization, and fills each loaded alert with its
 * platform, rule, type-specific metadata and, on request, its attachments. The read methods fetch
 * alerts first and then run the private init helpers in a fixed order, so that later steps and the
 * XML view see a fully populated alert. Attachment edits either rewrite a payload in place or copy
 * in an entry created earlier by uploadAttachmentPayload. Each edit is diffed against the stored
 * text first, so an unchanged payload is neither written nor audited. Bulk deletion splits alert
 * ids into sublists, each removed through the proxied self reference in its own new transaction,
 * so chunks that finish stay deleted even if a later one fails.
 */
package com.garravan.irt.service.supporttool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.response_parser.DataStoreEntryParser;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.dto.request.UpdateAttachmentRequest;
import com.garravan.irt.common.dto.response.AlertsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.DifferentPayloadsTypeException;
import com.garravan.irt.common.facade.AlertServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.common.report.ReportBuilder;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.dao.daowrapper.AlertDao;
import com.garravan.irt.dao.daowrapper.ApiManagementAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.CpiAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.MetricAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.ProAlertMetadataDao;
import com.garravan.irt.dao.daowrapper.RuleDao;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.ParsePIMessage;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok's generated constructor takes only the final fields below, so the non-final self field is
 * left out of it and filled by field injection instead.
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class AlertService implements AlertServiceFacade {

    /**
     * The plain mappers serve single lookups, paging queries and deletes, while the Dao wrappers
     * take a batchMode flag that callers pass straight through.
     */
    private final AlertMapper alertMapper;
    private final AgentMapper agentMapper;
    private final ProAlertMetadataMapper proAlertMetadataMapper;
    private final CpiAlertMetadataMapper cpiAlertMetadataMapper;
    private final ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper;
    private final MetricAlertMetadataMapper metricAlertMetadataMapper;
    /**
     * The four metadata DAOs load metadata in initAlertMetadata; in this class the matching
     * mappers above are used only to delete metadata rows.
     */
    private final CpiAlertMetadataDao cpiAlertMetadataDao;
    private final ProAlertMetadataDao proAlertMetadataDao;
    private final ApiManagementAlertMetadataDao apiManagementAlertMetadataDao;
    private final MetricAlertMetadataDao metricAlertMetadataDao;
    private final AlertDao alertDao;
    private final RuleDao ruleDao;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;

    private final UserService userService;
    private final BlobStoreService blobStoreService;

    private final RuleService ruleService;
    private final AuditService auditService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;

    /**
     * Used only by comparePayloads, which decides whether an attachment edit actually changes
     * anything.
     */
    private final DiffHelper diffHelper;

    // proxied self-reference so that transactional settings apply to internal calls
    @Autowired
    private AlertService self;

    /**
     * The lookup by id and organization only proves the alert exists in this organization; the
     * incoming object, not the loaded one, is what gets written. Organization, change date and
     * changer are overwritten on it, so values the caller put in those fields are ignored.
     */
    @Transactional
    public void updateAlert(Alert alert, String organizationId) {
        log.debug("#updateAlert(Alert alert, String organizationId): {}, {}", alert, organizationId);
        Alert oldAlert = alertMapper.getByIdAndOrganizationId(alert.getId(), organizationId);
        if (oldAlert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alert.getId()));
        }
        alert.setOrganizationId(organizationId);
        alert.setChangedDate(new Date());
        alert.setChangedBy(userService.retrieveCurrentUserName(false));
        alertMapper.update(alert);
    }

    /**
     * Enrichment runs in order: platform, rule, metadata, then attachments, and only after that is
     * the XML view built, so the XML contains all of them. Attachment payloads are loaded only
     * when the flag is true, and are needed only for the XML. A null id or an alert missing from
     * the organization raises ApplicationException.
     */
    public Alert getAlertById(String alertId, String organizationId, boolean initAttachmentPayloadsInAlertXml) {
        log.debug("#getAlertById(String alertId, String organizationId, boolean initAttachmentPayloadsInAlertXml): {}, {}, {}", alertId, organizationId, initAttachmentPayloadsInAlertXml);
        // Single-alert lookups always use the non-batch DAO path.
        boolean batchMode = false;
        if (alertId == null) {
            throw new ApplicationException("Alert Id cannot be null");
        }

        Alert alert = alertMapper.getByIdAndOrganizationId(alertId, organizationId);
        if (alert == null) {
            throw new ApplicationException(String.format("Cannot find alert with id %s", alertId));
        }

        initPlatform(Collections.singletonList(alert));
        initRulesForAlerts(Collections.singletonList(alert), organizationId, batchMode);
        initAlertMetadata(Collections.singletonList(alert), organizationId, batchMode);
        initAttachments(Collections.singletonList(alert), organizationId, initAttachmentPayloadsInAlertXml, batchMode);

        try {
            // A serialization failure is only logged; the alert is still returned, with its XML
            // field left unset.
            alert.setAlertMetadataInXmlFormat(AlertDto.fromAlert(alert).toXmlDoc(initAttachmentPayloadsInAlertXml));
        } catch (JsonProcessingException ex) {
            log.warn("Couldn't serialize alert metadata to XML :" + ex.getMessage(), ex);
        }
        // Raw payloads are dropped once the XML is built, so the returned alert carries attachment
        // metadata but no payload bytes.
        for (BlobStoreEntry alertAttachment : alert.getAttachments()) {
            alertAttachment.clearPayload();
        }

        return alert;
    }

    /**
     * Unlike getAlertById and searchAlerts, attachments are never loaded here.
     */
    public List<Alert> getByTicketId(String ticketId, String organizationId, boolean batchMode) {
        log.debug("#getByTicketId(String ticketId, String organizationId, boolean batchMode): {}, {}, {}", ticketId, organizationId, batchMode);
        List<Alert> alerts = alertDao.getByTicketId(ticketId, batchMode);
        initPlatform(alerts);
        initRulesForAlerts(alerts, organizationId, batchMode);
        initAlertMetadata(alerts, organizationId, batchMode);
        return alerts;
    }

    /**
     * Attachments are loaded only when the criteria asks for them, and then always without
     * payloads. initAttachments may still fetch the inbound message payload by id to fill the
     * inbound message text.
     */
    public List<Alert> searchAlerts(AlertSearchCriteria alertSearchCriteria, String organizationId, boolean batchMode) {
        log.debug("#searchAlerts(AlertSearchCriteria alertSearchCriteria, String organizationId, boolean batchMode): {}, {}, {}", alertSearchCriteria, organizationId, batchMode);
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, batchMode);
        initPlatform(alerts);
        initRulesForAlerts(alerts, organizationId, batchMode);
        initAlertMetadata(alerts, organizationId, batchMode);
        if (alertSearchCriteria.isInitAttachments()) {
            initAttachments(alerts, organizationId, false, batchMode);
        }

        return alerts;
    }

    /**
     * Ids are collected first and handed to AbstractDao.performPartialOperation in sublists, with
     * MAX_NUMBER_OF_PARAMS as the limit. Each sublist is deleted in its own committed transaction.
     * Any exception is logged and not rethrown, and the return value counts only alerts actually
     * deleted. For example, if two sublists commit and a third throws, the rows from the first two
     * stay deleted, a warning is logged, and their combined count is returned.
     */
    public int removeAlertsOlderThan(Date boundDate, String organizationId) {
        log.debug("#removeAlertsOlderThan(Date boundDate, String organizationId): {}, {}", boundDate, organizationId);
        List<String> alertIds = alertMapper.selectAlertIdsWhichAreOlderThanDate(boundDate, organizationId);
        log.debug("{} alerts which are older than {} will be deleted, organization: {}", alertIds.size(), boundDate, organizationId);
        // A mutable holder is needed because the lambda cannot reassign a local int, and the catch
        // block must still report progress.
        MutableInt countOfDeleted = new MutableInt(0);
        try {
            AbstractDao.performPartialOperation(alertIds.size(), AbstractDao.MAX_NUMBER_OF_PARAMS, alertIds,
                    subListOfAlertIds -> {
                        // The call goes through the proxy so that REQUIRES_NEW takes effect;
                        // calling the method on this would bypass Spring's proxy and run inside
                        // the caller's transaction.
                        countOfDeleted.add(self.removeAlertsByIdsInSeparateTransaction(subListOfAlertIds));
                        log.debug("{} of {} alerts are removed", countOfDeleted.getValue(), alertIds.size());
            });
            log.debug("{} alerts which are older than {} have been deleted, organization: {}", countOfDeleted.getValue(), boundDate, organizationId);
        } catch (Exception ex) {
            log.warn(String.format("Error occurred during alerts deletion, but %s of %s alerts which are older than %s have been successfully deleted, organization: %s. Error: %s",
                    countOfDeleted.getValue(), alertIds.size(), boundDate, organizationId, ExceptionUtils.getRootCause(ex)), ex);
        }

        return countOfDeleted.getValue();
    }

    /**
     * REQUIRES_NEW commits each sublist on its own, independent of any transaction the caller
     * holds. An empty list returns 0 before the size assertion runs. A list longer than
     * MAX_NUMBER_OF_PARAMS fails the assertion before anything is deleted. The return value counts
     * alert rows only, not metadata, ticket links or attachments.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int removeAlertsByIdsInSeparateTransaction(List<String> alertIds) {
        log.debug("#removeAlertsByIdsInSeparateTransaction(List<String> alertIds): {}", alertIds.size());

        if (CollectionUtils.isEmpty(alertIds)) {
            return 0;
        }
        Assert.isTrue(alertIds.size() <= AbstractDao.MAX_NUMBER_OF_PARAMS, String.format("Parameters size must be less or equal to %d, actual value: %d",
                AbstractDao.MAX_NUMBER_OF_PARAMS, alertIds.size()));

        // Attachment ids are read while the alert rows they belong to still exist, because the
        // attachments themselves are deleted last.
        List<String> attachmentIds = alertMapper.getAttachmentIdsByAlertIds(alertIds);
        // Rows that reference these alert ids (metadata of each of the four types and ticket
        // links) are removed before the alert rows themselves.
        int countOfProAlertMetadataDeleted = proAlertMetadataMapper.deleteByAlertIds(alertIds);
        log.debug("{} pro alert metadata entries are removed", countOfProAlertMetadataDeleted);
        int countOfCpiAlertMetadataDeleted = cpiAlertMetadataMapper.deleteByAlertIds(alertIds);
        log.debug("{} cpi alert metadata entries are removed", countOfCpiAlertMetadataDeleted);
        int countOfApiManagementAlertMetadataDeleted = apiManagementAlertMetadataMapper.deleteByAlertIds(alertIds);
        log.debug("{} api management alert metadata entries are removed", countOfApiManagementAlertMetadataDeleted);
        int countOfMetricAlertMetadataDeleted = metricAlertMetadataMapper.deleteByAlertIds(alertIds);
        log.debug("{} metric alert metadata entries are removed", countOfMetricAlertMetadataDeleted);
        int countOfAlertLinksToTicketDeleted = alertMapper.deleteLinksOnTicketsByAlertIds(alertIds);
        log.debug("{} alert links to ticket are removed", countOfAlertLinksToTicketDeleted);
        int countOfAlertsDeleted = alertMapper.deleteByIds(alertIds);
        log.debug("{} alerts are removed", countOfAlertsDeleted);
        // Attachments live in the blob store, so they are removed by the ids gathered earlier
        // rather than by alert id.
        int countOfAlertAttachmentsDeleted = blobStoreEntryDao.deleteByIds(attachmentIds, false);
        log.debug("{} alert attachments are removed", countOfAlertAttachmentsDeleted);

        return countOfAlertsDeleted;
    }

    /**
     * Distinct rule ids are gathered into a set, so each rule is fetched once in a single query,
     * then assigned through an id-to-rule map. For example, alerts with rule ids A, A and B
     * trigger one query for {A, B}, and both A alerts receive the same Rule instance. An alert
     * whose rule is not returned gets a null rule. Test XML is left out of the query.
     */
    private void initRulesForAlerts(List<Alert> alerts, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }
        Set<String> ruleIdsUsedInSelectedAlerts = Utils.getValuesSet(alerts, Alert::getRuleId);
        RuleSearchCriteria ruleSearchCriteria = new RuleSearchCriteria(organizationId);
        ruleSearchCriteria.setRuleIds(new ArrayList<>(ruleIdsUsedInSelectedAlerts));
        List<Rule> rulesUsedInSelectedAlerts = ruleDao.searchByCriteriaWithoutTestXml(ruleSearchCriteria, batchMode);
        Map<String, Rule> rulesUsedInSelectedAlertsMap = Utils.buildIdToObjectMap(rulesUsedInSelectedAlerts, AbstractEntity::getId);
        for (Alert alert : alerts) {
            alert.setRule(rulesUsedInSelectedAlertsMap.get(alert.getRuleId()));
        }
    }

    /**
     * The platform is not read from storage; it is derived from the alert type.
     */
    private void initPlatform(List<Alert> alerts) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        alerts.forEach(alert -> alert.setPlatform(alert.getAlertType().getPlatform()));
    }

    /**
     * The attachment is loaded only if it is linked to the given alert. An attachment of another
     * alert gives the same IllegalArgumentException as a missing one. The result carries the entry
     * id and a text preview but no raw payload. Data-store entries are parsed into a body and
     * headers; other entries stringify and truncate themselves.
     */
    public AlertAttachment getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId) {
        log.debug("#getAlertAttachmentWithoutPayloadById(String alertId, String attachmentId): {}, {}", alertId, attachmentId);
        BlobStoreEntry blobStoreEntry = alertMapper.getAttachmentIdsByAlertId(alertId).contains(attachmentId) ? blobStoreEntryMapper.getById(attachmentId) : null;
        if (blobStoreEntry == null) {
            log.error("BlobStoreEntry with id " + attachmentId + " wasn't found!");
            throw new IllegalArgumentException("Attachment for Alert with id " + alertId + " wasn't found!");
        }
        AlertAttachment alertAttachment = new AlertAttachment();
        alertAttachment.setPayloadId(blobStoreEntry.getId());
        // The data-store flag comes from the entry's deserialized additional data and selects
        // which branch below builds the preview.
        alertAttachment.setDataStoreEntry(blobStoreEntry.getDeserializedAdditionalData().isDataStoreEntry());

        if (alertAttachment.isDataStoreEntry()) {
            // The decompressed payload is parsed so that the body and the message headers can be
            // returned separately.
            DataStoreEntryPayload dataStoreEntryPayload = DataStoreEntryParser.parseDataStoreEntryPayload(blobStoreEntry.getDecompressedPayload());
            String body = new String(dataStoreEntryPayload.getBody(), StandardCharsets.UTF_8);
            // Bodies longer than MEGABYTE_IN_BYTES are cut by IrtUtils.truncateWhenUTF8 and
            // flagged truncated; shorter ones are returned whole with the flag false.
            if (body.length() > BlobStoreEntry.MEGABYTE_IN_BYTES) {
                String truncatedPayload = IrtUtils.truncateWhenUTF8(body, BlobStoreEntry.MEGABYTE_IN_BYTES);
                alertAttachment.setTruncated(true);
                alertAttachment.setStringifiedPayload(truncatedPayload);
            } else {
                alertAttachment.setTruncated(false);
                alertAttachment.setStringifiedPayload(body);
            }
            // Headers are converted through the CPI DTO mapper into run-step properties for the
            // response.
            alertAttachment.setMessageHeaders(CpiDtoMapper.INSTANCE.messageRunStepPropertiesToRunStepProperties(dataStoreEntryPayload.getHeaders()));

        } else {
            // Non-data-store entries set their own truncated flag and stringified payload; those
            // two values are copied over as they are.
            blobStoreEntry.strigifyAndTruncatePayload();
            alertAttachment.setTruncated(blobStoreEntry.isTruncated());
            alertAttachment.setStringifiedPayload(blobStoreEntry.getStringifiedPayload());
        }

        return alertAttachment;
    }

    /**
     * Has two modes. If the text was edited, the text from the request is written into the
     * existing entry. If a different payload id is given, the content of that previously uploaded
     * entry is copied into the existing entry and the uploaded one is deleted. Returns false,
     * writing nothing and auditing nothing, when neither applies or when the diff finds no
     * difference. On success, an audit entry is saved in the same transaction.
     */
    @Transactional
    public boolean updateAttachment(String alertId, UpdateAttachmentRequest request, String organizationId) {
        log.debug("#updateAttachment(String alertId, UpdateAttachmentRequest request, String organizationId): {}, {}, {}", alertId, request, organizationId);
        try {
            Alert alert = alertMapper.getById(alertId);
            if (alert == null) {
                throw new IllegalArgumentException("Alert with id '" + alertId + "'wasn't found.");
            }
            if (request.isStringifiedPayloadChanged()) {
                // Attachment lookups are scoped to the organization; the alert above is looked up
                // by id alone.
                BlobStoreEntry attachment = blobStoreEntryMapper.getByIdAndOrganizationId(request.getOldPayloadId(), organizationId);

                if (attachment == null) {
                    throw new IllegalArgumentException("Attachment with id '" + request.getOldPayloadId() + "'wasn't found.");
                }

                // The diff runs before any write, so an edit that reproduces the stored text
                // leaves the entry and the audit log untouched.
                boolean isChanged = compareAndAddToChangeLogIfNeeds(attachment, request.getNewAttachmentPayload());
                if (!isChanged) {
                    return false;
                }

                // A null new text is allowed: the payload becomes null, its hash null and its size
                // 0.
                byte[] newAttachmentPayload = request.getNewAttachmentPayload() != null ? request.getNewAttachmentPayload().getBytes("UTF-8") : null;

                BlobStoreEntry.AdditionalData additionalData = attachment.getDeserializedAdditionalData();
                additionalData.setPayloadHash(newAttachmentPayload != null ? IrtUtils.getHashFromPayload(newAttachmentPayload) : null);

                attachment.setPayload(newAttachmentPayload);
                // The entry keeps the stored form it had. The flag is cleared because the bytes
                // just set are raw, and then compress() is run on them.
                if (attachment.isCompressed()) {
                    attachment.setCompressed(false);
                    attachment.compress();
                }
                // Size is taken after compression, so for compressed entries it is the stored byte
                // length, not the text length.
                attachment.setPayloadSize(attachment.getPayload() != null ? attachment.getPayload().length : 0);

                blobStoreEntryMapper.update(attachment);
            } else if (request.getPayloadId() != null && !request.getOldPayloadId().equals(request.getPayloadId())) {

                BlobStoreEntry oldAttachment = blobStoreEntryMapper.getByIdAndOrganizationId(request.getOldPayloadId(), organizationId);
                if (oldAttachment == null) {
                    throw new IllegalArgumentException("Old attachment with id '" + request.getOldPayloadId() + "'wasn't found.");
                }

                BlobStoreEntry newAttachment = blobStoreEntryMapper.getByIdAndOrganizationId(request.getPayloadId(), organizationId);
                if (newAttachment == null) {
                    throw new IllegalArgumentException("New attachment with id '" + request.getPayloadId() + "'wasn't found.");
                }

                oldAttachment.stringifyPayload();
                // The uploaded entry's text is needed as the new side of the diff.
                newAttachment.stringifyPayload();

                boolean isChanged = compareAndAddToChangeLogIfNeeds(oldAttachment, newAttachment.getStringifiedPayload());
                if (!isChanged) {
                    return false;
                }

                // The surviving entry keeps its own id but takes the uploaded entry's creation
                // date and creator, so it records who supplied the current content.
                oldAttachment.setCreationDate(newAttachment.getCreationDate());
                oldAttachment.setCreatedBy(newAttachment.getCreatedBy());

                BlobStoreEntry.AdditionalData additionalData = oldAttachment.getDeserializedAdditionalData();

                // The hash is computed over uncompressed bytes, as in the in-place branch,
                // whatever form the uploaded entry was stored in.
                newAttachment.decompress();
                byte[] decompressedPayload = newAttachment.getPayload();
                additionalData.setPayloadHash(decompressedPayload != null ? IrtUtils.getHashFromPayload(decompressedPayload) : null);

                // The updated hash is written back into the entry's serialized additional data
                // before the row is updated.
                oldAttachment.serializeAdditionalData();
                oldAttachment.setPayload(decompressedPayload);

                if (oldAttachment.isCompressed()) {
                    oldAttachment.setCompressed(false);
                    oldAttachment.compress();
                }

                oldAttachment.setPayloadSize(oldAttachment.getPayload() != null ? oldAttachment.getPayload().length : 0);

                // The uploaded entry is deleted because its content now lives in the old entry,
                // which keeps the id that the alert links to.
                blobStoreEntryMapper.deleteByIds(Collections.singletonList(newAttachment.getId()));
                blobStoreEntryMapper.update(oldAttachment);
            } else {
                // No text edit and no new payload id: nothing to do.
                return false;
            }

            // Both modes leave the change under the old payload id, so the audit entry links to
            // that id.
            AuditEntry attachmentAuditEntry = AuditService.objectLifecycleAuditEntry(
                    userService.retrieveCurrentUserName(false),
                    EventName.CHANGED,
                    "Attachment was changed",
                    organizationId
            );
            AuditService.addAlertAttachmentLinkToAuditEntry(attachmentAuditEntry, request.getOldPayloadId());
            auditService.saveInTheSameTransaction(attachmentAuditEntry);
            return true;
        } catch (DifferentPayloadsTypeException ex) {
            throw ex;
        } catch (Throwable ex) {
            log.error(String.format("Error occurred while updating attachment of alert with alertId: %s", alertId), ex);
            throw new RuntimeException(String.format("Error occurred while updating attachment of alert with alertId: %s. ", alertId) + ex.getMessage(), ex);
        }
    }

    /**
     * Stores the uploaded bytes as a new UPLOADED_ATTACHMENT entry that updateAttachment can later
     * copy into the existing entry. The existing entry is only read: it must exist in the
     * organization, and its compression setting is copied to the new entry. Null bytes are
     * rejected with ApplicationException. The returned entry has a text preview and no raw
     * payload.
     */
    public BlobStoreEntry uploadAttachmentPayload(byte[] newAttachmentPayload, String oldPayloadId, String organizationId) throws IOException {
        log.debug("#uploadAttachmentPayload(byte[] newAttachmentPayload, String oldPayloadId, String organizationId): {}, {}", oldPayloadId, oldPayloadId);
        if (newAttachmentPayload == null) {
            throw new ApplicationException("Payload should not be null");
        }

        BlobStoreEntry oldPayload = blobStoreEntryMapper.getByIdAndOrganizationId(oldPayloadId, organizationId);
        if (oldPayload == null) {
            throw new ApplicationException(String.format("Payload with id %s not found", oldPayloadId));
        }

        BlobStoreEntry newPayload = new BlobStoreEntry();

        newPayload.setOrganizationId(organizationId);
        newPayload.setPayload(newAttachmentPayload);
        if (oldPayload.isCompressed()) {
            newPayload.compress();
        }
        newPayload.setCreationDate(new Date());
        newPayload.setCreatedBy(userService.retrieveCurrentUserName(false));
        // Size is read after optional compression, so it is the stored length.
        newPayload.setPayloadSize(newPayload.getPayload().length);
        newPayload.setEntryType(BlobStoreEntryType.UPLOADED_ATTACHMENT);

        blobStoreEntryMapper.insert(newPayload);

        // The preview is built only after the insert, because the insert needs the raw bytes; the
        // bytes are then cleared from the returned object.
        newPayload.strigifyAndTruncatePayload();
        newPayload.clearPayload();

        return newPayload;
    }

    /**
     * The consumer's agent must exist in the organization; its platform, together with the
     * consumer type for CPI, picks which pair of page and count queries runs. The filter part of
     * the request is optional: when present it is converted, its sort columns are validated and
     * its parameters wrapped before any query. Without a filter, the page count is reported as 1.
     */
    public AlertsSearchResult getAlertsByFilter(AlertsSearchRequest alertsSearchRequest, Consumer consumer, String organizationId) {
        log.debug("#getAlertsByFilter(AlertsSearchRequest alertsSearchRequest, Consumer consumer, String organizationId): {}, {}, {}", alertsSearchRequest, consumer, organizationId);
        Agent agent = agentMapper.getByIdAndOrganizationId(consumer.getAgentId(), organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", consumer.getAgentId()));
        }

        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setConsumerId(consumer.getId());
        alertSearchCriteria.setStartDate(alertsSearchRequest.getStartDate());
        alertSearchCriteria.setEndDate(alertsSearchRequest.getEndDate());
        if (alertsSearchRequest.getAlertFilterRequest() != null) {
            alertSearchCriteria.setAlertFilter(alertsSearchRequest.getAlertFilterRequest().toAlertFilter(organizationId));
            alertSearchCriteria.getAlertFilter().validateSortEntitiesColumnNames();
            alertSearchCriteria.getAlertFilter().wrapParams();
        }

        List<Alert> alerts = null;
        Integer countOfObjects = null;

        // PRO and API management depend only on the platform. CPI splits into polling and metric
        // consumers. Any other combination runs no query and leaves alerts and count null.
        if (agent.getPlatform().equals(Platform.PRO)) {
            alerts = alertMapper.getProAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertMapper.getCountOfProAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.CPI) && consumer.getConsumerType().equals(ConsumerType.POLLING_CONSUMER)) {
            alerts = alertMapper.getCpiAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertMapper.getCountOfCpiAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.CPI) && consumer.getConsumerType().equals(ConsumerType.METRIC_CONSUMER)) {
            alerts = alertMapper.getMetricAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertMapper.getCountOfMetricAlerts(alertSearchCriteria);
        } else if (agent.getPlatform().equals(Platform.API_MANAGEMENT)) {
            alerts = alertMapper.getApiManagementAlertsOnPage(alertSearchCriteria);
            countOfObjects = alertMapper.getCountOfApiManagementAlerts(alertSearchCriteria);
        }

        AlertsSearchResult alertsSearchResult = new AlertsSearchResult();
        alertsSearchResult.setAlerts(alerts);
        // With a filter, the page count is the rounded-up division of the total by the page size;
        // for example, 45 alerts at 20 per page give 3 pages.
        alertsSearchResult.setCountOfPages(alertsSearchRequest.getAlertFilterRequest() != null
                ? getCountOfPages(countOfObjects, alertsSearchRequest.getAlertFilterRequest().getCountOfObjectsOnPage())
                : 1);
        alertsSearchResult.setTotalCountOfObjects(countOfObjects);

        return alertsSearchResult;
    }


    /**
     * Alerts are loaded through a criteria built for the given ids and organization, so ids the
     * query does not return are skipped without error. All status updates share one transaction
     * and commit or roll back together.
     */
    @Transactional
    public void updateAlertsStatus(List<String> alertIds, AlertStatus alertStatus, String organizationId) {
        log.debug("#updateAlertsStatus(List<String> alertIds, AlertStatus alertStatus, String organizationId): {}, {}, {}", alertIds, alertStatus, organizationId);
        boolean batchMode = true;
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        List<Alert> alerts = alertDao.searchByCriteria(alertSearchCriteria, true);
        for (Alert alert : alerts) {
            alert.setStatus(alertStatus);
            alertDao.update(alert, batchMode);
        }
    }

    /**
     * Alerts are loaded with their rules, and external integrations are set up once per distinct
     * rule. Because alerts with the same rule id share one Rule instance, one setup covers all of
     * them. Each alert is then processed even if earlier ones fail. For example, if the second of
     * three alerts fails, the third is still sent, and one ApplicationException is thrown at the
     * end with a line such as "id: message" for the failure.
     */
    public void sendNotificationsManually(List<String> alertIds, String organizationId) {
        log.debug("#sendNotificationsManually(List<String> alertIds, String organizationId): {}, {}", alertIds, organizationId);
        boolean batchMode = false;
        AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
        alertSearchCriteria.setAlertIds(alertIds);
        List<Alert> alerts = searchAlerts(alertSearchCriteria, organizationId, batchMode);
        List<String> ruleIds = new ArrayList<>();

        for (Alert alert : alerts) {
            Rule rule = alert.getRule();
            if (!ruleIds.contains(rule.getId())) {
                ruleService.initExternalIntegrations(rule, batchMode);
                ruleIds.add(rule.getId());
            }
        }
        List<String> errorMessages = new ArrayList<>();
        for (Alert alert : alerts) {
            try {
                externalIntegrationProcessor.processExternalIntegrationsWithSendNotificationsManuallyFlag(alert, true);
            } catch (Exception ex) {
                log.error("Can't process external integrations: ", ex);
                errorMessages.add(String.format("%s: %s", alert.getId(), ExceptionUtils.getMessage(ex)));
            }
        }
        if (CollectionUtils.isNotEmpty(errorMessages)) {
            throw new ApplicationException(String.format("External integrations were not processed successfully for the following alerts:\n%s", StringUtils.join(errorMessages, ",\n")));
        }
    }

    /**
     * Alerts are split by type into four id-keyed maps, then one metadata query runs per non-empty
     * group. Each result is linked both ways, metadata to its parent alert and alert to its
     * metadata. The type checks are tried in order, so the first matching one decides the group.
     * An alert matching none of them gets no metadata.
     */
    private void initAlertMetadata(List<Alert> alerts, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(alerts)) {
            return;
        }

        Map<String, Alert> proAlerts = new HashMap<>();
        Map<String, Alert> cpiAlerts = new HashMap<>();
        Map<String, Alert> apiMgmtAlerts = new HashMap<>();
        Map<String, Alert> cpiMetricAlerts = new HashMap<>();


        alerts.forEach(alert -> {
            if (alert.getAlertType().isProAlert()) {
                proAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isCpiStandardAlert()) {
                cpiAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isApiManagementAlert()) {
                apiMgmtAlerts.put(alert.getId(), alert);
            } else if (alert.getAlertType().isCpiMetricAlert()) {
                cpiMetricAlerts.put(alert.getId(), alert);
            }
        });

        if (!proAlerts.isEmpty()) {
            ProAlertMetadataSearchCriteria searchCriteria = new ProAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(proAlerts.keySet()));
            // Each returned row is matched back to its alert through the alert id it carries.
            proAlertMetadataDao.searchByCriteria(searchCriteria, batchMode)
                    .forEach(proAlertMetadata -> {
                        proAlertMetadata.setParentAlert(proAlerts.get(proAlertMetadata.getAlertId()));
                        proAlertMetadata.getParentAlert().setAlertMetadata(proAlertMetadata);
                    });
        }

        if (!cpiAlerts.isEmpty()) {
            CpiAlertMetadataSearchCriteria searchCriteria = new CpiAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(cpiAlerts.keySet()));
            cpiAlertMetadataDao.searchByCriteria(searchCriteria, batchMode)
                    .forEach(cpiAlertMetadata -> {
                        cpiAlertMetadata.setParentAlert(cpiAlerts.get(cpiAlertMetadata.getAlertId()));
                        cpiAlertMetadata.getParentAlert().setAlertMetadata(cpiAlertMetadata);
                    });
        }

        if (!apiMgmtAlerts.isEmpty()) {
            ApiManagementAlertMetadataSearchCriteria searchCriteria = new ApiManagementAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(apiMgmtAlerts.keySet()));
            apiManagementAlertMetadataDao.searchByCriteria(searchCriteria, batchMode)
                    .forEach(apiManagementAlertMetadata -> {
                        apiManagementAlertMetadata.setParentAlert(apiMgmtAlerts.get(apiManagementAlertMetadata.getAlertId()));
                        apiManagementAlertMetadata.getParentAlert().setAlertMetadata(apiManagementAlertMetadata);
                    });
        }

        if (!cpiMetricAlerts.isEmpty()) {
            MetricAlertMetadataSearchCriteria searchCriteria = new MetricAlertMetadataSearchCriteria(organizationId);
            searchCriteria.setAlertIds(new ArrayList<>(cpiMetricAlerts.keySet()));
            metricAlertMetadataDao.searchByCriteria(searchCriteria, batchMode)
                    .forEach(metricAlertMetadata -> {
                        metricAlertMetadata.setParentAlert(cpiMetricAlerts.get(metricAlertMetadata.getAlertId()));
                        metricAlertMetadata.getParentAlert().setAlertMetadata(metricAlertMetadata);
                    });
        }
    }

    /**
     * Each alert gets its own pair of queries: one for its attachment ids, one for the entries,
     * with or without payloads as loadPayloads decides. The first attachment named
     * inboundMessagePayload is turned into the alert's inbound message text, and the loop stops at
     * that one.
     */
    private void initAttachments(List<Alert> alerts, String organizationId, boolean loadPayloads, boolean batchMode) {
        for (Alert alert : alerts) {
            List<String> attachmentIds = alertDao.getAttachmentIdsByAlertId(alert.getId(), batchMode);
            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(attachmentIds);

            List<BlobStoreEntry> attachments;
            if (loadPayloads) {
                attachments = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
            } else {
                attachments = blobStoreEntryDao.searchWithoutPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);
            }
            alert.setAttachments(attachments);
            for (BlobStoreEntry attachment : attachments) {
                if ("inboundMessagePayload".equals(attachment.getDeserializedAdditionalData().getName())) {
                    // If payloads were not loaded, the entry is fetched again by id. That separate
                    // object is the one stringified, so the entry in the alert's attachment list
                    // stays without payload.
                    BlobStoreEntry inboundMessagePayload = attachment.getPayload() != null ? attachment : blobStoreEntryDao.getById(attachment.getId(), batchMode);
                    inboundMessagePayload.stringifyPayload();
                    String inboundMessagePayloadString = ParsePIMessage.getPayload(inboundMessagePayload.getStringifiedPayload());
                    alert.setInboundMessage(inboundMessagePayloadString);
                    break;
                }
            }
        }
    }

    /**
     * Stringifies the stored payload, runs the diff into a message buffer, and returns true only
     * if the buffer is non-blank. The message text itself is not kept after this check.
     */
    private boolean compareAndAddToChangeLogIfNeeds(BlobStoreEntry oldAttachment, String newAttachmentPayload) throws UnsupportedEncodingException {
        StringBuilder messageBuilder = new StringBuilder();

        comparePayloads(oldAttachment.stringifyPayload().getStringifiedPayload(), newAttachmentPayload, messageBuilder);

        if (StringUtils.isBlank(messageBuilder.toString())) {
            return false;
        }

        return true;
    }

    /**
     * Each payload's file type is detected, with null treated as TEXT and as empty bytes. When the
     * two types differ, the diff runs as plain TEXT; otherwise it uses the shared type. For XML of
     * the same type, the declaration is compared on its own, since that line is checked separately
     * from the diff report. Sections are appended only for non-empty lists, so an empty buffer
     * means no differences.
     */
    private void comparePayloads(String oldAttachmentPayload, String newAttachmentPayload, StringBuilder messageBuilder) throws UnsupportedEncodingException {
        FileType oldAttachmentFileType = oldAttachmentPayload == null ? FileType.TEXT : DocumentHelper.identifyFileType(oldAttachmentPayload, StandardCharsets.UTF_8);
        FileType newAttachmentFileType = newAttachmentPayload == null ? FileType.TEXT : DocumentHelper.identifyFileType(newAttachmentPayload, StandardCharsets.UTF_8);
        List<String> oldAttachmentDifferences = new ArrayList<>();
        List<String> newAttachmentDifferences = new ArrayList<>();

        DiffReport diffReport = diffHelper.compareAndBuildReport(
                oldAttachmentPayload == null ? new byte[0] : oldAttachmentPayload.getBytes(StandardCharsets.UTF_8),
                newAttachmentPayload == null ? new byte[0] : newAttachmentPayload.getBytes(StandardCharsets.UTF_8),
                !oldAttachmentFileType.equals(newAttachmentFileType) ? FileType.TEXT : newAttachmentFileType
        );

        if (oldAttachmentFileType.equals(newAttachmentFileType)) {
            if (FileType.XML.equals(newAttachmentFileType)) {
                String xmlDeclarationOld = XMLUtils.getXmlDeclaration(oldAttachmentPayload);
                String xmlDeclarationNew = XMLUtils.getXmlDeclaration(newAttachmentPayload);
                // If only the new payload has a declaration, it is recorded as created; if only
                // the old one has one, as deleted. For example, an old payload with a declaration
                // against a new payload without one adds the deletion note and the old declaration
                // to the old-side list.
                if (StringUtils.isBlank(xmlDeclarationOld) && StringUtils.isNotBlank(xmlDeclarationNew)) {
                    newAttachmentDifferences.add("Created XML declaration on line 1");
                    newAttachmentDifferences.add(xmlDeclarationNew);
                } else if (StringUtils.isNotBlank(xmlDeclarationOld) && StringUtils.isBlank(xmlDeclarationNew)) {
                    oldAttachmentDifferences.add("Deleted XML declaration on line 1");
                    oldAttachmentDifferences.add(xmlDeclarationOld);
                } else if (!xmlDeclarationNew.equals(xmlDeclarationOld)) {
                    newAttachmentDifferences.add("Change XML declaration on line 1");
                    newAttachmentDifferences.add(xmlDeclarationNew);
                    oldAttachmentDifferences.add("Change XML declaration on line 1");
                    oldAttachmentDifferences.add(xmlDeclarationOld);
                }
            }
        }
        // Adds the line differences from the diff report after any declaration entries.
        ReportBuilder.fillDifferences(oldAttachmentDifferences, newAttachmentDifferences, diffReport);

        if(!oldAttachmentDifferences.isEmpty()) {
            messageBuilder.append("----------- Old payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(oldAttachmentDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }

        if(!newAttachmentDifferences.isEmpty()) {
            messageBuilder.append("----------- New payload differences: ------------\n\n");
            messageBuilder.append(StringUtils.join(newAttachmentDifferences, "\n"));
            messageBuilder.append("\n-------------------------------------------------\n");
        }
    }

    /**
     * Rounded-up division with a minimum of one page. For example, 40 objects at 20 per page give
     * 40 / 20 = 2; 45 objects give 45 / 20 = 2, plus 1 for the remainder of 5, which is 3; 0
     * objects give 1. A page size of 0 with a non-negative count reaches the modulo and throws
     * ArithmeticException.
     */
    private int getCountOfPages(int countOfObjects, int countOfObjectsOnPage) {
        if (countOfObjects < countOfObjectsOnPage) {
            return 1;
        } else {
            if (countOfObjects % countOfObjectsOnPage == 0) {
                return countOfObjects / countOfObjectsOnPage;
            } else {
                return countOfObjects / countOfObjectsOnPage + 1;
            }
        }
    }
}
