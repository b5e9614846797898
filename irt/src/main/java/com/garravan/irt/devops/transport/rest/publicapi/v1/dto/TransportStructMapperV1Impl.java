/*
 * Converts transport domain objects into the version-one public REST DTOs by copying fields one by
 * one. transportToTransportV1 takes two messages from the transport's deserialized additional data
 * and formats the creation date as text. It maps the items through
 * transportItemListToTransportItemV1List, which calls transportItemToTransportItemV1 for each
 * element. Item mapping likewise takes validation errors and warnings from each item's additional
 * data, and transport processes are mapped on their own with start and end times turned into
 * strings. Every public method returns null for null input, and the class holds no state, so calls
 * need no particular order.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TransportStructMapperV1Impl implements TransportStructMapperV1 {

    @Override
    public TransportV1 transportToTransportV1(Transport transport) {
        // A null transport maps to null rather than to an empty DTO, so callers must handle a null
        // result.
        if (transport == null) {
            return null;
        }

        TransportV1 transportV1 = new TransportV1();

        // Each message is set only when present, so an absent message leaves the DTO field at its
        // default null.
        String transportProcessErrorMessage = transportDeserializedAdditionalDataTransportProcessErrorMessage(transport);
        if (transportProcessErrorMessage != null) {
            transportV1.setTransportProcessErrorMessage(transportProcessErrorMessage);
        }
        String warningMessage = transportDeserializedAdditionalDataWarningMessage(transport);
        if (warningMessage != null) {
            transportV1.setWarningMessage(warningMessage);
        }
        if (transport.getCreationDate() != null) {
            // A new SimpleDateFormat is built per call, so no formatter instance is shared between
            // threads. It uses the JVM default time zone, and Z writes the offset in a form such
            // as +0100, so the text depends on the server's zone.
            transportV1.setCreationDate(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(transport.getCreationDate())
            );
        }
        transportV1.setId(transport.getId());
        transportV1.setTechnicalTransportId(transport.getTechnicalTransportId());
        transportV1.setLandscapeId(transport.getLandscapeId());
        // The DTO carries the status as its name() string, and a null status leaves the DTO status
        // null.
        if (transport.getStatus() != null) {
            transportV1.setStatus(transport.getStatus().name());
        }
        transportV1.setBatchId(transport.getBatchId());
        transportV1.setActive(transport.isActive());
        transportV1.setValid(transport.getValid());
        transportV1.setCreatedBy(transport.getCreatedBy());
        transportV1.setImportedBy(transport.getImportedBy());
        transportV1.setPossibleToImport(transport.isPossibleToImport());
        transportV1.setPossibleToRollback(transport.isPossibleToRollback());
        transportV1.setPossibleToCompleteTransport(transport.isPossibleToCompleteTransport());
        // A null item list stays null here rather than becoming an empty list.
        transportV1.setTransportItems(transportItemListToTransportItemV1List(transport.getTransportItems()));

        return transportV1;
    }

    @Override
    public TransportItemV1 transportItemToTransportItemV1(TransportItem transportItem) {
        if (transportItem == null) {
            return null;
        }

        TransportItemV1 transportItemV1 = new TransportItemV1();

        // The lists are copied into new ArrayLists so the DTO holds its own list object, while
        // null stays null instead of becoming empty.
        List<String> validationErrors = transportItemDeserializedAdditionalDataValidationErrors(transportItem);
        if (validationErrors != null) {
            transportItemV1.setValidationErrors(new ArrayList<>(validationErrors));
        } else {
            transportItemV1.setValidationErrors(null);
        }
        List<String> validationWarnings = transportItemDeserializedAdditionalDataValidationWarnings(transportItem);
        if (validationWarnings != null) {
            transportItemV1.setValidationWarnings(new ArrayList<>(validationWarnings));
        } else {
            transportItemV1.setValidationWarnings(null);
        }
        transportItemV1.setId(transportItem.getId());
        transportItemV1.setLandscapeItemId(transportItem.getLandscapeItemId());
        transportItemV1.setStatus(transportItem.getStatus());
        transportItemV1.setTrackedObjectId(transportItem.getTrackedObjectId());
        transportItemV1.setSourceTransportItem(transportItem.isSourceTransportItem());
        transportItemV1.setSourceTransportItemId(transportItem.getSourceTransportItemId());
        transportItemV1.setErrorMessage(transportItem.getErrorMessage());
        transportItemV1.setTrackedObjectType(transportItem.getTrackedObjectType());
        transportItemV1.setTrackedObjectName(transportItem.getTrackedObjectName());

        return transportItemV1;
    }

    @Override
    public TransportProcessV1 transportProcessToTransportProcessV1(TransportProcess transportProcess) {

        if (transportProcess == null) {
            return null;
        }

        TransportProcessV1 transportProcessV1 = new TransportProcessV1();

        // The public process identifier is taken from the domain request id.
        transportProcessV1.setProcessId(transportProcess.getRequestId());
        // Start and end are formatted independently, and each stays null when its source time is
        // null.
        if (transportProcess.getEndTime() != null) {
            transportProcessV1.setEndDate(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(transportProcess.getEndTime())
            );
        }
        if (transportProcess.getStartTime() != null) {
            transportProcessV1.setStartDate(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(transportProcess.getStartTime())
            );
        }
        transportProcessV1.setStage(transportProcess.getStage());
        transportProcessV1.setFinished(transportProcess.isFinished());
        // The logs are copied into a new list in the same way as the item validation lists, and
        // null is kept as null.
        List<String> progressLogs = transportProcess.getProgressLogs();
        if (progressLogs != null) {
            transportProcessV1.setProgressLogs(new ArrayList<>(progressLogs));
        } else {
            transportProcessV1.setProgressLogs(null);
        }
        transportProcessV1.setErrorMessage(transportProcess.getErrorMessage());
        transportProcessV1.setInfoMessage(transportProcess.getInfoMessage());
        // Duration and time passed are copied as they are, with no unit conversion or formatting.
        transportProcessV1.setDuration(transportProcess.getDuration());
        transportProcessV1.setTimePassed(transportProcess.getTimePassed());

        return transportProcessV1;
    }

    /**
     * The helper follows transport, then additional data, then message, and returns null at the
     * first missing link so the caller can skip the setter.
     */
    private String transportDeserializedAdditionalDataTransportProcessErrorMessage(Transport transport) {
        if (transport == null) {
            return null;
        }
        Transport.AdditionalData deserializedAdditionalData = transport.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String transportProcessErrorMessage = deserializedAdditionalData.getTransportProcessErrorMessage();
        if (transportProcessErrorMessage == null) {
            return null;
        }
        return transportProcessErrorMessage;
    }

    private String transportDeserializedAdditionalDataWarningMessage(Transport transport) {
        if (transport == null) {
            return null;
        }
        Transport.AdditionalData deserializedAdditionalData = transport.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        String warningMessage = deserializedAdditionalData.getWarningMessage();
        if (warningMessage == null) {
            return null;
        }
        return warningMessage;
    }

    /**
     * The output keeps the input order and size. A null element stays null in the output because
     * the per-item mapper returns null for it, and pre-sizing to list.size() avoids regrowth.
     */
    protected List<TransportItemV1> transportItemListToTransportItemV1List(List<TransportItem> list) {
        if (list == null) {
            return null;
        }

        List<TransportItemV1> list1 = new ArrayList<>(list.size());
        for (TransportItem transportItem : list) {
            list1.add(transportItemToTransportItemV1(transportItem));
        }

        return list1;
    }

    /**
     * This uses the same null chain as the transport helpers and returns the source list object
     * itself, which the caller then copies.
     */
    private List<String> transportItemDeserializedAdditionalDataValidationErrors(TransportItem transportItem) {
        if (transportItem == null) {
            return null;
        }
        TransportItem.AdditionalData deserializedAdditionalData = transportItem.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        List<String> validationErrors = deserializedAdditionalData.getValidationErrors();
        if (validationErrors == null) {
            return null;
        }
        return validationErrors;
    }

    /**
     * This mirrors the validation-errors helper but reads the warnings list instead.
     */
    private List<String> transportItemDeserializedAdditionalDataValidationWarnings(TransportItem transportItem) {
        if (transportItem == null) {
            return null;
        }
        TransportItem.AdditionalData deserializedAdditionalData = transportItem.getDeserializedAdditionalData();
        if (deserializedAdditionalData == null) {
            return null;
        }
        List<String> validationWarnings = deserializedAdditionalData.getValidationWarnings();
        if (validationWarnings == null) {
            return null;
        }
        return validationWarnings;
    }
}
