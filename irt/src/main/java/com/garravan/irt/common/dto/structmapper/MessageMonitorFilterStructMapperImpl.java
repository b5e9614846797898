/*
 * Implements both filter mappings by hand. Each method returns null for null input, builds a new
 * MessageMonitorFilterData, copies scalar fields directly, and copies the artifact and status
 * lists into new ArrayLists. For a stored filter, two private helpers fetch those lists from the
 * deserialized additional data and return null at the first null link. A null list stays null in
 * the result and is not turned into an empty list.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;

import java.util.ArrayList;
import java.util.List;

public class MessageMonitorFilterStructMapperImpl implements MessageMonitorFilterStructMapper {

    @Override
    public MessageMonitorFilterData transformMessageMonitorFilterToMessageMonitorFilterData(MessageMonitorFilter messageMonitorFilter) {
        if ( messageMonitorFilter == null ) {
            return null;
        }

        MessageMonitorFilterData messageMonitorFilterData = new MessageMonitorFilterData();

        // If getDeserializedAdditionalData returns null, both helpers return null, so statuses and
        // artifacts both end up null while the scalar fields are still copied.
        List<MessageMonitorFilterStatus> list = messageMonitorFilterDeserializedAdditionalDataStatuses( messageMonitorFilter );
        if ( list != null ) {
            // The copy is shallow: adding or removing entries on the result's list leaves the
            // filter's list untouched, but both lists hold the same element objects.
            messageMonitorFilterData.setStatuses( new ArrayList<MessageMonitorFilterStatus>( list ) );
        }
        else {
            messageMonitorFilterData.setStatuses( null );
        }
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> list1 = messageMonitorFilterDeserializedAdditionalDataArtifacts( messageMonitorFilter );
        if ( list1 != null ) {
            messageMonitorFilterData.setArtifacts( new ArrayList<MessageMonitorFilter.MessageMonitorRuntimeArtifact>( list1 ) );
        }
        else {
            messageMonitorFilterData.setArtifacts( null );
        }
        messageMonitorFilterData.setAgentId( messageMonitorFilter.getAgentId() );
        messageMonitorFilterData.setName( messageMonitorFilter.getName() );
        messageMonitorFilterData.setPeriod( messageMonitorFilter.getPeriod() );
        messageMonitorFilterData.setStrategy( messageMonitorFilter.getStrategy() );
        messageMonitorFilterData.setSender( messageMonitorFilter.getSender() );
        messageMonitorFilterData.setReceiver( messageMonitorFilter.getReceiver() );
        messageMonitorFilterData.setCustomStatus( messageMonitorFilter.getCustomStatus() );

        return messageMonitorFilterData;
    }

    @Override
    public MessageMonitorFilterData transformMessageMonitorFilterRequestToMessageMonitorFilterData(MessageMonitorFilterRequest messageMonitorFilterRequest) {
        if ( messageMonitorFilterRequest == null ) {
            return null;
        }

        MessageMonitorFilterData messageMonitorFilterData = new MessageMonitorFilterData();

        messageMonitorFilterData.setAgentId( messageMonitorFilterRequest.getAgentId() );
        messageMonitorFilterData.setName( messageMonitorFilterRequest.getName() );
        messageMonitorFilterData.setPeriod( messageMonitorFilterRequest.getPeriod() );
        messageMonitorFilterData.setStrategy( messageMonitorFilterRequest.getStrategy() );
        messageMonitorFilterData.setSender( messageMonitorFilterRequest.getSender() );
        messageMonitorFilterData.setReceiver( messageMonitorFilterRequest.getReceiver() );
        messageMonitorFilterData.setCustomStatus( messageMonitorFilterRequest.getCustomStatus() );
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> list = messageMonitorFilterRequest.getArtifacts();
        if ( list != null ) {
            messageMonitorFilterData.setArtifacts( new ArrayList<MessageMonitorFilter.MessageMonitorRuntimeArtifact>( list ) );
        }
        else {
            messageMonitorFilterData.setArtifacts( null );
        }
        List<MessageMonitorFilterStatus> list1 = messageMonitorFilterRequest.getStatuses();
        if ( list1 != null ) {
            messageMonitorFilterData.setStatuses( new ArrayList<MessageMonitorFilterStatus>( list1 ) );
        }
        else {
            messageMonitorFilterData.setStatuses( null );
        }

        return messageMonitorFilterData;
    }

    /**
     * Walks from the filter to its additional data and then to its statuses, returning null at the
     * first missing step so the caller never dereferences null.
     */
    private List<MessageMonitorFilterStatus> messageMonitorFilterDeserializedAdditionalDataStatuses(MessageMonitorFilter messageMonitorFilter) {
        if ( messageMonitorFilter == null ) {
            return null;
        }
        // The additional data is fetched once into a local, so the null check and the following
        // read use the same object.
        MessageMonitorFilter.AdditionalData deserializedAdditionalData = messageMonitorFilter.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        List<MessageMonitorFilterStatus> statuses = deserializedAdditionalData.getStatuses();
        if ( statuses == null ) {
            return null;
        }
        return statuses;
    }

    /**
     * Same null-safe walk as the statuses helper, ending at the artifacts list.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorFilterDeserializedAdditionalDataArtifacts(MessageMonitorFilter messageMonitorFilter) {
        if ( messageMonitorFilter == null ) {
            return null;
        }
        MessageMonitorFilter.AdditionalData deserializedAdditionalData = messageMonitorFilter.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts = deserializedAdditionalData.getArtifacts();
        if ( artifacts == null ) {
            return null;
        }
        return artifacts;
    }
}
