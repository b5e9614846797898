/*
 * Works out which related-message lookups a polling run should perform for one integration object
 * and returns them as a MessageGroupLookupOptions. resolve reads the object's deserialized
 * additional data, its polling options and its test configuration. In auto mode all three skip
 * flags are derived from the processing type, the receiver interface count and whether the sender
 * scenario runs. Otherwise each flag keeps its current value unless a forcible option clears it.
 * The flags are stored in fields, so the getters report the outcome of the latest resolve call.
 */
package com.garravan.irt.service.polling.pi;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.scenario.ProPollingOptions;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.polling.pi.dto.MessageGroupLookupOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PiPollingOptionsResolver {

    private final IntegrationObject integrationObject;

    /**
     * All three flags start as true (skip), which is what manual mode falls back to when no
     * forcible option is set; they are never reset, so a flag cleared by one resolve call stays
     * cleared in later manual-mode calls.
     */
    private boolean skipSuccessorsLookup = true;
    private boolean skipLookupByRefToMsgIdAndCorrelationId = true;
    private boolean skipParentLookup = true;

    public MessageGroupLookupOptions resolve(boolean testing) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProIntegrationObjectData.AdditionalData proIntegrationObjectDataAdditionalData = proIntegrationObjectData.getDeserializedAdditionalData();

        // A missing test configuration counts as the sender scenario not being used.
        boolean splitterScenarioIsUsed = integrationObject.getTestConfiguration() != null
            && integrationObject.getTestConfiguration().isRunOnSenderScenario();

        ProPollingOptions pollingOptions = proIntegrationObjectData.getDeserializedAdditionalData().getPollingOptions();

        if (pollingOptions.isAutoModeEnabled()) {
            ProcessingType processingType = proIntegrationObjectDataAdditionalData.getScenarioProcessingType();

            // Successor lookup is skipped for best effort, for the sender scenario, or when there
            // is at most one receiver interface and the type is not an async-sync bridge; e.g.
            // EXACTLY_ONCE with one receiver gives true, with two receivers false, and
            // ASYNC_SYNC_BRIDGE_EO with one receiver false.
            skipSuccessorsLookup = ProcessingType.BEST_EFFORT.equals(processingType)
                || splitterScenarioIsUsed
                || (
                CollectionUtils.size(extractReceiverInterfacesListFromProObject(integrationObject)) <= 1
                    && !Arrays.asList(
                    ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                    ProcessingType.ASYNC_SYNC_BRIDGE_EOIO
                ).contains(processingType)
            );

            boolean isAsyncScenario = Arrays.asList(
                ProcessingType.EXACTLY_ONCE,
                ProcessingType.EXACTLY_ONCE_IN_ORDER
            ).contains(processingType);

            // When testing, the sender scenario cancels the skip, so EXACTLY_ONCE plus sender
            // scenario yields false (lookup runs); outside testing only the async type decides.
            skipLookupByRefToMsgIdAndCorrelationId = testing
                ? !splitterScenarioIsUsed && isAsyncScenario
                : isAsyncScenario;

            // Parent lookup is always skipped when testing; otherwise it runs only if the sender
            // scenario is used or the object is tested separately.
            skipParentLookup = testing || (
                !splitterScenarioIsUsed
                    && !proIntegrationObjectData.getDeserializedAdditionalData().isTestSeparately()
            );
        } else {
            if (pollingOptions.isForcibleSuccessorsLookupEnabled()) {
                skipSuccessorsLookup = false;
            }
            if (pollingOptions.isForcibleLookupByRefIdAndCorrelationIdEnabled()) {
                skipLookupByRefToMsgIdAndCorrelationId = false;
            }
            if (pollingOptions.isForcibleParentLookupEnabled()) {
                skipParentLookup = false;
            }
        }

        // The last three arguments depend only on testing: the first is its negation, the second
        // is fixed false and the third is testing itself.
        return new MessageGroupLookupOptions(
            skipSuccessorsLookup,
            skipLookupByRefToMsgIdAndCorrelationId,
            skipParentLookup,
            !testing,
            false,
                testing
        );
    }

    /**
     * Non-sender-agreement objects supply their own receiver list, while a sender agreement
     * borrows the list of its first related object; a sender agreement without related objects
     * yields an empty list, which counts as size 0 at the caller.
     */
    private List<DesignObjectID> extractReceiverInterfacesListFromProObject(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        List<DesignObjectID> receiverInterfacesList = new ArrayList<>();
        if (!integrationObject.getObjectType().equals(IntegrationObjectType.SENDER_AGREEMENT)) {
            receiverInterfacesList = IntegrationDirectoryUtils.getInterfacesListFromReceiverInterfacesListDto(
                proIntegrationObjectData.getDeserializedAdditionalData().getReceiverInterfacesList()
            );
        } else if (CollectionUtils.isNotEmpty(proIntegrationObjectData.getRelatedObjects())) {
            IntegrationObject relatedWildcardIco = proIntegrationObjectData.getRelatedObjects().get(0);
            receiverInterfacesList = IntegrationDirectoryUtils.getInterfacesListFromReceiverInterfacesListDto(
                relatedWildcardIco.getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData().getReceiverInterfacesList()
            );
        }
        return receiverInterfacesList;
    }

    public PiPollingOptionsResolver(final IntegrationObject integrationObject) {
        this.integrationObject = integrationObject;
    }

    public IntegrationObject getIntegrationObject() {
        return integrationObject;
    }

    public boolean isSkipSuccessorsLookup() {
        return skipSuccessorsLookup;
    }

    public boolean isSkipLookupByRefToMsgIdAndCorrelationId() {
        return skipLookupByRefToMsgIdAndCorrelationId;
    }

    public boolean isSkipParentLookup() {
        return skipParentLookup;
    }

}
