/*
 * Fills in a received CPI message-processing-log alert with data fetched for the consumer's agent
 * before the alert is handled further. enrich runs four steps in a fixed order. First it adds
 * error information for FAILED or ABANDONED logs, then it links the matching IFlow integration
 * object, then it downloads attachments, and last it sets the error hash. The order matters
 * because the attachment step may replace the error information with the Cause from an IRTSAVE
 * payload, and the hash is then computed from whatever error information is set at that point.
 * Each remote call builds its own request context from the agent. Failures while loading
 * attachments are logged rather than thrown, so the hash step still runs.
 */
package com.garravan.irt.monitoring.alert.enricher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.DocumentHelper;
import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.AdditionalPayloadType;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogErrorInformation;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.monitoring.alert.request.HandleAlertRequest;
import com.garravan.irt.monitoring.alert.response.CpiMplReceivedAlert;
import com.garravan.irt.service.IntegrationObjectService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component whose four collaborators are injected through the constructor at the end of the
 * class; it keeps no other instance state.
 */
@Component
public class CpiMplReceivedAlertEnricher implements ReceivedAlertEnricher<CpiMplReceivedAlert> {

	private static final Logger log = LoggerFactory.getLogger(CpiMplReceivedAlertEnricher.class);

	private final IntegrationObjectService integrationObjectService;
	private final RequestContextCreationService requestContextCreationService;
	private final MessageProcessingLogClient messageProcessingLogClient;
	private final DataStoreEntriesClient dataStoreEntriesClient;

	/**
	 * Modifies the received alert in place and returns nothing; the consumer's agent supplies the
	 * organization, system and connection for every lookup.
	 */
	@Override
	public void enrich(HandleAlertRequest<CpiMplReceivedAlert> handleAlertRequest) {
		log.debug("#enrich(HandleAlertRequest<CpiMplReceivedAlert> handleAlertRequest): {}", handleAlertRequest);
		CpiMplReceivedAlert cpiMplReceivedAlert = handleAlertRequest.getReceivedAlert();
		Agent agent = handleAlertRequest.getConsumer().getAgent();

		enrichErrorInformationForAlertWithFailedStatus(cpiMplReceivedAlert, agent);

		enrichRelatedIntegrationObjectInformation(cpiMplReceivedAlert, agent);

		enrichAttachments(cpiMplReceivedAlert, agent);

		enrichErrorHash(cpiMplReceivedAlert);
	}

	/**
	 * Only the FAILED and ABANDONED statuses trigger the remote error lookup; for any other status
	 * the alert's error information is left as it was. The constant-first comparison keeps a null
	 * status from throwing.
	 */
	private void enrichErrorInformationForAlertWithFailedStatus(CpiMplReceivedAlert cpiMplReceivedAlert, Agent agent) {
		String status = cpiMplReceivedAlert.getMessageProcessingLog().getStatus();
		if ("FAILED".equals(status) || "ABANDONED".equals(status)) {
			cpiMplReceivedAlert.setMessageProcessingLogErrorInformation(
				messageProcessingLogClient.getErrorInformation(
					requestContextCreationService.createRequestContext(agent),
					cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
				)
			);
		}
	}

	private void enrichRelatedIntegrationObjectInformation(CpiMplReceivedAlert cpiMplReceivedAlert, Agent agent) {
		// Without a runtime artifact there is no id to hash, so neither the related object id nor
		// the package name is set.
		if (cpiMplReceivedAlert.getCpiRuntimeArtifact() == null) {
			return;
		}

		// Restricts the search to this agent's IFlow objects in the organization and asks for
		// object data to be loaded, because the package technical name is read from it below.
		IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
		integrationObjectSearchCriteria.setAgentId(agent.getId());
		integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
		integrationObjectSearchCriteria.setInitObjectData(true);
		// The lookup key is the hash built from the runtime artifact id, so the search finds at
		// most the objects stored under that one hash.
		integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(
			CpiIntegrationObjectData.buildHash(
				cpiMplReceivedAlert.getCpiRuntimeArtifact().getId()
			)
		));
		List<IntegrationObject> foundCpiIntegrationObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
		if (CollectionUtils.isEmpty(foundCpiIntegrationObjects)) {
			log.warn(
				String.format(
					"Enriching CPI MPL Alert with related integration object information failed. Couldn't find CPI IFlow integration object '%s'. Agent: %s, organization: %s.",
					cpiMplReceivedAlert.getCpiRuntimeArtifact().getId(), agent.getSystemId(), agent.getOrganizationId()
				)
			);
			return;
		}

		// If several objects match, only the first in the returned order is used.
		IntegrationObject iflowIntegrationObject = foundCpiIntegrationObjects.get(0);
		// A missing package name is only logged; the related object id is still set below.
		if (iflowIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getDeserializedAdditionalData().getPackageTechnicalName() != null) {
			cpiMplReceivedAlert.setIntegrationPackageTechnicalName(
				iflowIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class).getDeserializedAdditionalData().getPackageTechnicalName()
			);
		} else {
			log.warn(
				String.format(
					"Enriching CPI MPL Alert with related integration object information has been processed successfully, but integration package information wasn't initialized. CPI IFlow integration object '%s' (id: '%s'). Agent: %s, organization: %s.",
					cpiMplReceivedAlert.getCpiRuntimeArtifact().getId(), iflowIntegrationObject.getId(), agent.getSystemId(), agent.getOrganizationId()
				)
			);
		}

		cpiMplReceivedAlert.setRelatedIntegrationObjectId(iflowIntegrationObject.getId());
	}

	private void enrichErrorHash(CpiMplReceivedAlert cpiMplReceivedAlert) {
		cpiMplReceivedAlert.setErrorHash(cpiMplReceivedAlert.calculateErrorHash());
	}

	/**
	 * Gathers metadata from three sources for the same message GUID: log attachments, message
	 * store entries and data store entries. These are downloaded, and the resulting blob entries
	 * are stored on the alert. Any exception in the block is logged with its root cause and
	 * swallowed. In that case the alert's attachments stay unset and enrich carries on to the hash
	 * step.
	 */
	private void enrichAttachments(CpiMplReceivedAlert cpiMplReceivedAlert, Agent agent) {
		try {
			String messageGuid = cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid();
			RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

			List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
			additionalPayloadEntries.addAll(messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageGuid));
			additionalPayloadEntries.addAll(messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageGuid));
			additionalPayloadEntries.addAll(dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageGuid));

			// The map is keyed by entry name, and a map holds one entry per key. The name decides
			// the special handling below, so an entry named IRTSAVE or inboundPayload gets that
			// treatment.
			Map<String, AdditionalPayloadEntry> attachmentsMetadataMap = Utils.buildIdToObjectMap(additionalPayloadEntries, AdditionalPayloadEntry::getName);
			Map<String, BlobStoreEntry> attachmentsMap = downloadAttachments(agent, attachmentsMetadataMap);

			// Runs after the first step, so an IRTSAVE Cause overrides any error information
			// already fetched from the log.
			processAttachmentWithErrorMetadataForSuccessFactorAlerts(cpiMplReceivedAlert, attachmentsMap);

			// May add a traced inboundPayload entry to the map, so it has to run before the map
			// values are copied into the alert.
			checkAttachmentWithInboundPayloadAndTryToLoadFromLogRunStepsIfNeeds(cpiMplReceivedAlert, agent, attachmentsMap);

			// An empty map leaves the alert's attachments untouched rather than setting an empty
			// list.
			if (MapUtils.isNotEmpty(attachmentsMap)) {
				cpiMplReceivedAlert.setAttachments(new ArrayList<>(attachmentsMap.values()));

				// A compression failure is logged for that attachment only; it stays in the list
				// and the rest are still compressed.
				cpiMplReceivedAlert.getAttachments().forEach(attachment -> {
					try {
						attachment.compress();
					} catch (IOException ex) {
						log.warn(String.format("Couldn't compress CPI MPL attachment %s", attachment.getId()));
					}
				});
			}
		} catch (Exception ex) {
			log.error(
				String.format(
					"Couldn't load attachments for mpl received alert. Message id = '%s', Agent: '%s', OrganizationId: '%s'. Error: %s",
					cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(), agent.getSystemId(), agent.getOrganizationId(), ExceptionUtils.getRootCause(ex)
				),
				ex
			);
		}
	}

	/**
	 * The IRTSAVE payload is parsed as JSON. A parse error throws IOException up to
	 * enrichAttachments, whose catch then skips the inbound payload check and the storing of all
	 * attachments.
	 */
	private void processAttachmentWithErrorMetadataForSuccessFactorAlerts(CpiMplReceivedAlert cpiMplReceivedAlert, Map<String, BlobStoreEntry> attachmentsMap) throws IOException {
		boolean hasIrtSaveAttachment = attachmentsMap.containsKey("IRTSAVE");
		if (!hasIrtSaveAttachment) {
			return;
		}

		BlobStoreEntry irtSaveBlobStoreEntry = attachmentsMap.get("IRTSAVE");
		JsonNode irtSaveAttachment = new ObjectMapper().readTree(irtSaveBlobStoreEntry.getPayload());

		// A Cause field replaces any error information set earlier from the log; the error hash is
		// computed afterwards from it.
		if (irtSaveAttachment.has("Cause")) {
			MessageProcessingLogErrorInformation mplErrorInformation = new MessageProcessingLogErrorInformation();
			mplErrorInformation.setErrorMessage(irtSaveAttachment.get("Cause").asText());

			cpiMplReceivedAlert.setMessageProcessingLogErrorInformation(mplErrorInformation);
		}

		// The IRTSAVE entry is marked as the restart payload whether or not it has a Cause field.
		cpiMplReceivedAlert.setRestartPayloadAttachmentId(irtSaveBlobStoreEntry.getId());
	}

	/**
	 * An inboundPayload entry that was already downloaded is used as is. Only when it is absent,
	 * and the log level is TRACE, is the payload fetched from the log run steps and added to the
	 * map.
	 */
	private void checkAttachmentWithInboundPayloadAndTryToLoadFromLogRunStepsIfNeeds(CpiMplReceivedAlert cpiMplReceivedAlert, Agent agent, Map<String, BlobStoreEntry> attachmentsMap) {
		BlobStoreEntry inboundPayloadAttachment = attachmentsMap.get("inboundPayload");
		if (inboundPayloadAttachment == null) {
			if (!cpiMplReceivedAlert.getMessageProcessingLog().getLogLevel().equals("TRACE")) {
				log.trace(
					String.format(
						"Couldn't find inbound message payload for mpl with id '%s' because TRACE log level is not enabled.",
						cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
					)
				);
				return;
			}

			// Trace payloads exist only at TRACE level, which is why the level check above returns
			// early for any other level.
			MessageProcessingLogRunStep.TraceMessage messagePayload = searchPayloadInLogRunSteps(cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid(), agent);
			if (messagePayload == null) {
				log.debug(
					String.format(
						"Couldn't find inbound message payload for mpl with id '%s'",
						cpiMplReceivedAlert.getMessageProcessingLog().getMessageGuid()
					)
				);
				return;
			}

			// The traced payload has no known extension, so it is derived from its mime type; it
			// is not flagged as a data store entry.
			inboundPayloadAttachment = createAlertAttachmentEntry(
				agent.getOrganizationId(),
				"inboundPayload",
				messagePayload.getMimeType(),
				null,
				messagePayload.getProcessingDate(),
				false,
				messagePayload.getPayload()
			);

			// Putting it into the map makes it part of the attachments stored on the alert by the
			// caller.
			attachmentsMap.put("inboundPayload", inboundPayloadAttachment);
		}

		// Points the alert at the inbound payload, whether it was downloaded or loaded from the
		// trace.
		cpiMplReceivedAlert.setFirstTracedPayloadAttachmentId(inboundPayloadAttachment.getId());
	}

	/**
	 * Follows only the first run and that run's first step, and returns null when either list is
	 * empty. The criteria flag asks getTraceMessage to include the payload bytes.
	 */
	private MessageProcessingLogRunStep.TraceMessage searchPayloadInLogRunSteps(String messageId, Agent agent) {
		RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
		List<MessageProcessingLogRun> messageProcessingLogRuns = messageProcessingLogClient.getRunsMetadata(requestContext, messageId);
		if (CollectionUtils.isEmpty(messageProcessingLogRuns)) {
			return null;
		}

		List<MessageProcessingLogRunStep> runSteps = messageProcessingLogClient.getRunSteps(requestContext, messageProcessingLogRuns.get(0).getId());
		if (CollectionUtils.isEmpty(runSteps)) {
			return null;
		}

		MessageProcessingLogRunStep runStep = runSteps.get(0);

		MessageProcessingLogRunStepSearchCriteria runStepSearchCriteria = new MessageProcessingLogRunStepSearchCriteria();
		runStepSearchCriteria.setInitTraceMessagePayload(true);
		return messageProcessingLogClient.getTraceMessage(requestContext, runStepSearchCriteria, runStep);
	}

	/**
	 * Downloads each entry separately with one shared request context. A failure on one entry is
	 * logged and that entry is skipped, so the result may hold fewer entries than the metadata
	 * map, keyed by the same names.
	 */
	private Map<String, BlobStoreEntry> downloadAttachments(Agent agent, Map<String, AdditionalPayloadEntry> attachmentsMetadataMap) {
		Map<String, BlobStoreEntry> attachments = new HashMap<>();

		RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
		for (Map.Entry<String, AdditionalPayloadEntry> entry : attachmentsMetadataMap.entrySet()) {
			try {
				AdditionalPayloadEntry additionalPayloadEntry = entry.getValue();
				byte[] payload = null;
				String extension = null;
				List<MessageRunStepProperty> messageRunStepProperties = null;

				// Persisted messages get their extension from the detected file type of the bytes,
				// and data store entries are full archives labelled zip. MPL attachments keep a
				// null extension, which is later derived from the content type. Any other type
				// falls to default and still yields an entry, with a null payload.
				switch (additionalPayloadEntry.getPayloadType()) {
					case PERSISTED_MESSAGE:
						payload = messageProcessingLogClient.getPersistedAttachment(requestContext, additionalPayloadEntry.getId());
						FileType fileType = DocumentHelper.identifyFileType(payload);
						extension = DocumentHelper.getExtensionByFileType(fileType);
						break;
					case MPL_ATTACHMENT:
						payload = messageProcessingLogClient.getAttachment(requestContext, additionalPayloadEntry.getId());
						break;
					case DATA_STORE_ENTRY:
						// Entries typed DATA_STORE_ENTRY are expected to be DataStoreEntry
						// instances; a failed cast is caught below, and the entry is skipped.
						DataStoreEntryPayload dataStoreEntryPayload = dataStoreEntriesClient.getDataStoreEntryPayload(requestContext, (DataStoreEntry) additionalPayloadEntry);
						payload = dataStoreEntryPayload.getFullArchive();
						extension = "zip";
						break;
					default:
						break;
				}

				BlobStoreEntry blobStoreEntry = createAlertAttachmentEntry(
						agent.getOrganizationId(),
						entry.getKey(),
						additionalPayloadEntry.getContentType(),
						extension,
						additionalPayloadEntry.getDate(),
						AdditionalPayloadType.DATA_STORE_ENTRY.equals(additionalPayloadEntry.getPayloadType()),
						payload
				);

				attachments.put(entry.getKey(), blobStoreEntry);
			} catch (Exception ex) {
				log.warn(String.format("Couldn't load attachment '%s' (id: '%s') for CPI MPL Alert. Message id: '%s', agent: '%s', organization: %s. Error message: %s",
					entry.getKey(), entry.getValue().getId(), entry.getValue().getMessageId(), agent.getSystemId(), agent.getOrganizationId(), ExceptionUtils.getRootCause(ex))
				);
			}
		}

		return attachments;
	}

	/**
	 * Builds an alert attachment blob for the organization. The given date is kept as the
	 * attachment creation date, while the blob's own creation date is the current time.
	 */
	private BlobStoreEntry createAlertAttachmentEntry(String organizationId, String name, String contentType, String extension, Date creationDate, boolean dataStoreEntry, byte[] payload) {
		BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
		blobStoreEntry.setOrganizationId(organizationId);
		blobStoreEntry.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
		blobStoreEntry.setCreationDate(new Date());
		blobStoreEntry.setPayload(payload);
		BlobStoreEntry.AdditionalData deserializedAdditionalData = new BlobStoreEntry.AdditionalData();
		deserializedAdditionalData.setName(name);
		// With no extension given, the content type chooses one, checked in order. For example,
		// text/xml gives xml because xml is tested before text, application/json gives json,
		// text/plain gives txt, and anything else leaves it null.
		if (extension == null) {
			if (contentType.toLowerCase().contains("xml")) {
				extension = "xml";
			} else if (contentType.toLowerCase().contains("json")) {
				extension = "json";
			} else if (contentType.toLowerCase().contains("text")) {
				extension = "txt";
			}
		}
		deserializedAdditionalData.setExtension(extension);
		deserializedAdditionalData.setAttachmentCreationDate(creationDate);
		deserializedAdditionalData.setDataStoreEntry(dataStoreEntry);
		blobStoreEntry.setDeserializedAdditionalData(deserializedAdditionalData);
		// Called only after every additional-data field is set, so that its serialized form
		// carries them.
		blobStoreEntry.serializeAdditionalData();

		return blobStoreEntry;
	}

	public CpiMplReceivedAlertEnricher(final IntegrationObjectService integrationObjectService,
		final RequestContextCreationService requestContextCreationService,
		final MessageProcessingLogClient messageProcessingLogClient,
		final DataStoreEntriesClient dataStoreEntriesClient) {
		this.integrationObjectService = integrationObjectService;
		this.requestContextCreationService = requestContextCreationService;
		this.messageProcessingLogClient = messageProcessingLogClient;
		this.dataStoreEntriesClient = dataStoreEntriesClient;
	}
}
