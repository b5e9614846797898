/*
 * Converts internal alert metadata objects into export DTOs by copying fields one by one into
 * newly created targets. Each public overload first copies the fields common to all alerts
 * (system, platform, type, ids, timing, rule, attachments) and then the fields specific to its
 * kind; PRO and CPI alerts also get nested scenario and message metadata built by protected
 * helpers. Enum values pass through explicit switches, lists are rebuilt element by element, and
 * rule and attachment conversion is handed to two collaborating mappers held in fields. The object
 * keeps no state beyond those two mappers, so one instance can serve repeated calls.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.monitoring.alert.integration.export.ApiManagementAlert;
import com.garravan.irt.monitoring.alert.integration.export.CpiAlert;
import com.garravan.irt.monitoring.alert.integration.export.MetricAlert;
import com.garravan.irt.monitoring.alert.integration.export.ProAlert;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class AlertExportMapperImpl implements AlertExportMapper {

    /**
     * Rule conversion collaborator; every overload calls it for the rule field, and field
     * initialization guarantees it is set before any mapping runs.
     */
    private final RuleExportMapper ruleExportMapper = Mappers.getMapper(RuleExportMapper.class);

    /**
     * Attachment conversion collaborator, called once per list element by
     * blobStoreEntryListToAttachmentList.
     */
    private final BlobStoreEntryExportMapper blobStoreEntryExportMapper = Mappers.getMapper(BlobStoreEntryExportMapper.class);

    @Override
    public ProAlert prepareAlertForExport(ProAlertMetadata proAlertMetadataArg) {
        // A null source yields a null result instead of an empty DTO, so callers must handle null;
        // the same guard opens every helper below.
        if ( proAlertMetadataArg == null ) {
            return null;
        }

        // A new target per call, so no output object is shared between calls.
        ProAlert proAlert = new ProAlert();

        // Shared block: these assignments, up to attachments, appear in the same order in all four
        // overloads, so a new common field must be added to each of them.
        proAlert.setAgentSystemId( proAlertMetadataArg.getAgentSystemId() );
        // Enums are translated by constant, not by ordinal, so reordering either enum is harmless,
        // but a new source constant throws until a case is added.
        proAlert.setPlatform( platformToPlatform( proAlertMetadataArg.getPlatform() ) );
        proAlert.setAlertType( alertTypeToType( proAlertMetadataArg.getAlertType() ) );
        // Rebuilt into a new list; a null source list stays null rather than becoming empty.
        proAlert.setPossibleAlertTypes( alertTypeListToTypeList( proAlertMetadataArg.getPossibleAlertTypes() ) );
        proAlert.setAlertId( proAlertMetadataArg.getAlertId() );
        proAlert.setGroupId( proAlertMetadataArg.getGroupId() );
        proAlert.setRuleId( proAlertMetadataArg.getRuleId() );
        proAlert.setConsumerId( proAlertMetadataArg.getConsumerId() );
        proAlert.setAlertTime( proAlertMetadataArg.getAlertTime() );
        // dayOfWeek is copied only when present, so a null source leaves whatever value the new
        // ProAlert starts with instead of overwriting it with null.
        if ( proAlertMetadataArg.getDayOfWeek() != null ) {
            proAlert.setDayOfWeek( proAlertMetadataArg.getDayOfWeek() );
        }
        proAlert.setSupportsReprocessing( proAlertMetadataArg.isSupportsReprocessing() );
        // The rule becomes AlertDto.RuleMetadata, with its subject as title and its labels taken
        // from its deserialized additional data.
        proAlert.setRule( ruleExportMapper.prepareRuleMetadata( proAlertMetadataArg.getRule() ) );
        // Each attachment entry is expanded by the blob mapper into name, id, extension, file name
        // and both payload forms.
        proAlert.setAttachments( blobStoreEntryListToAttachmentList( proAlertMetadataArg.getAttachments() ) );
        // PRO-only error details follow: category, code and label have no counterpart in the CPI
        // overload.
        proAlert.setPiRuleId( proAlertMetadataArg.getPiRuleId() );
        proAlert.setErrorCategory( proAlertMetadataArg.getErrorCategory() );
        proAlert.setErrorCode( proAlertMetadataArg.getErrorCode() );
        proAlert.setErrorLabel( proAlertMetadataArg.getErrorLabel() );
        proAlert.setErrorMessage( proAlertMetadataArg.getErrorMessage() );
        proAlert.setSimplifiedErrorMessage( proAlertMetadataArg.getSimplifiedErrorMessage() );
        proAlert.setErrorHash( proAlertMetadataArg.getErrorHash() );
        // Nested objects go into the PRO nested types; the helpers with the 1 suffix handle the
        // CPI types of the same simple name.
        proAlert.setScenarioMetadata( scenarioMetadataToScenarioMetadata( proAlertMetadataArg.getScenarioMetadata() ) );
        proAlert.setMessageMetadata( messageMetadataToMessageMetadata( proAlertMetadataArg.getMessageMetadata() ) );

        return proAlert;
    }

    @Override
    public CpiAlert prepareAlertForExport(CpiAlertMetadata cpiAlertMetadataArg) {
        if ( cpiAlertMetadataArg == null ) {
            return null;
        }

        CpiAlert cpiAlert = new CpiAlert();

        cpiAlert.setAgentSystemId( cpiAlertMetadataArg.getAgentSystemId() );
        cpiAlert.setPlatform( platformToPlatform( cpiAlertMetadataArg.getPlatform() ) );
        cpiAlert.setAlertType( alertTypeToType( cpiAlertMetadataArg.getAlertType() ) );
        cpiAlert.setPossibleAlertTypes( alertTypeListToTypeList( cpiAlertMetadataArg.getPossibleAlertTypes() ) );
        cpiAlert.setAlertId( cpiAlertMetadataArg.getAlertId() );
        cpiAlert.setGroupId( cpiAlertMetadataArg.getGroupId() );
        cpiAlert.setRuleId( cpiAlertMetadataArg.getRuleId() );
        cpiAlert.setConsumerId( cpiAlertMetadataArg.getConsumerId() );
        cpiAlert.setAlertTime( cpiAlertMetadataArg.getAlertTime() );
        // Same presence check as the PRO overload: a null dayOfWeek does not clear the target's
        // value.
        if ( cpiAlertMetadataArg.getDayOfWeek() != null ) {
            cpiAlert.setDayOfWeek( cpiAlertMetadataArg.getDayOfWeek() );
        }
        cpiAlert.setSupportsReprocessing( cpiAlertMetadataArg.isSupportsReprocessing() );
        cpiAlert.setRule( ruleExportMapper.prepareRuleMetadata( cpiAlertMetadataArg.getRule() ) );
        cpiAlert.setAttachments( blobStoreEntryListToAttachmentList( cpiAlertMetadataArg.getAttachments() ) );
        // CPI alerts carry only the message, simplified message and hash of the error, with no
        // category, code or label.
        cpiAlert.setErrorMessage( cpiAlertMetadataArg.getErrorMessage() );
        cpiAlert.setSimplifiedErrorMessage( cpiAlertMetadataArg.getSimplifiedErrorMessage() );
        cpiAlert.setErrorHash( cpiAlertMetadataArg.getErrorHash() );
        // The 1-suffixed helpers target CpiAlert's nested types; the unsuffixed ones take
        // ProAlertMetadata parameters and would not compile here.
        cpiAlert.setScenarioMetadata( scenarioMetadataToScenarioMetadata1( cpiAlertMetadataArg.getScenarioMetadata() ) );
        cpiAlert.setMessageMetadata( messageMetadataToMessageMetadata1( cpiAlertMetadataArg.getMessageMetadata() ) );

        return cpiAlert;
    }

    @Override
    public ApiManagementAlert prepareAlertForExport(ApiManagementAlertMetadata apiManagementAlertMetadataArg) {
        if ( apiManagementAlertMetadataArg == null ) {
            return null;
        }

        ApiManagementAlert apiManagementAlert = new ApiManagementAlert();

        apiManagementAlert.setAgentSystemId( apiManagementAlertMetadataArg.getAgentSystemId() );
        apiManagementAlert.setPlatform( platformToPlatform( apiManagementAlertMetadataArg.getPlatform() ) );
        apiManagementAlert.setAlertType( alertTypeToType( apiManagementAlertMetadataArg.getAlertType() ) );
        apiManagementAlert.setPossibleAlertTypes( alertTypeListToTypeList( apiManagementAlertMetadataArg.getPossibleAlertTypes() ) );
        apiManagementAlert.setAlertId( apiManagementAlertMetadataArg.getAlertId() );
        apiManagementAlert.setGroupId( apiManagementAlertMetadataArg.getGroupId() );
        apiManagementAlert.setRuleId( apiManagementAlertMetadataArg.getRuleId() );
        apiManagementAlert.setConsumerId( apiManagementAlertMetadataArg.getConsumerId() );
        apiManagementAlert.setAlertTime( apiManagementAlertMetadataArg.getAlertTime() );
        if ( apiManagementAlertMetadataArg.getDayOfWeek() != null ) {
            apiManagementAlert.setDayOfWeek( apiManagementAlertMetadataArg.getDayOfWeek() );
        }
        apiManagementAlert.setSupportsReprocessing( apiManagementAlertMetadataArg.isSupportsReprocessing() );
        apiManagementAlert.setRule( ruleExportMapper.prepareRuleMetadata( apiManagementAlertMetadataArg.getRule() ) );
        apiManagementAlert.setAttachments( blobStoreEntryListToAttachmentList( apiManagementAlertMetadataArg.getAttachments() ) );
        // Kind-specific part: request identifiers, timing values, proxy coordinates and fault
        // details are copied flat, since this alert type has no nested metadata objects.
        apiManagementAlert.setMessageId( apiManagementAlertMetadataArg.getMessageId() );
        // Timing values are copied as the getters return them; the elapsed time is not recomputed
        // from the other two.
        apiManagementAlert.setCurrentSystemTime( apiManagementAlertMetadataArg.getCurrentSystemTime() );
        apiManagementAlert.setClientReceivedStartTime( apiManagementAlertMetadataArg.getClientReceivedStartTime() );
        apiManagementAlert.setTimePassedAfterClientReceivedStartTime( apiManagementAlertMetadataArg.getTimePassedAfterClientReceivedStartTime() );
        apiManagementAlert.setMessageQueryString( apiManagementAlertMetadataArg.getMessageQueryString() );
        apiManagementAlert.setRequestUri( apiManagementAlertMetadataArg.getRequestUri() );
        apiManagementAlert.setApiProxyName( apiManagementAlertMetadataArg.getApiProxyName() );
        apiManagementAlert.setApiProxyRevision( apiManagementAlertMetadataArg.getApiProxyRevision() );
        apiManagementAlert.setApiProxyTrackedObjectGroupId( apiManagementAlertMetadataArg.getApiProxyTrackedObjectGroupId() );
        apiManagementAlert.setFaultName( apiManagementAlertMetadataArg.getFaultName() );
        apiManagementAlert.setErrorContent( apiManagementAlertMetadataArg.getErrorContent() );
        apiManagementAlert.setErrorMessage( apiManagementAlertMetadataArg.getErrorMessage() );
        apiManagementAlert.setSimplifiedErrorMessage( apiManagementAlertMetadataArg.getSimplifiedErrorMessage() );
        apiManagementAlert.setErrorStatusCode( apiManagementAlertMetadataArg.getErrorStatusCode() );
        apiManagementAlert.setErrorHash( apiManagementAlertMetadataArg.getErrorHash() );

        return apiManagementAlert;
    }

    @Override
    public MetricAlert prepareAlertForExport(MetricAlertMetadata metricAlertMetadataArg) {
        if ( metricAlertMetadataArg == null ) {
            return null;
        }

        MetricAlert metricAlert = new MetricAlert();

        // Same shared block; the source platform and alert type must be among the constants the
        // switches below handle, or the call throws.
        metricAlert.setAgentSystemId( metricAlertMetadataArg.getAgentSystemId() );
        metricAlert.setPlatform( platformToPlatform( metricAlertMetadataArg.getPlatform() ) );
        metricAlert.setAlertType( alertTypeToType( metricAlertMetadataArg.getAlertType() ) );
        metricAlert.setPossibleAlertTypes( alertTypeListToTypeList( metricAlertMetadataArg.getPossibleAlertTypes() ) );
        metricAlert.setAlertId( metricAlertMetadataArg.getAlertId() );
        metricAlert.setGroupId( metricAlertMetadataArg.getGroupId() );
        metricAlert.setRuleId( metricAlertMetadataArg.getRuleId() );
        metricAlert.setConsumerId( metricAlertMetadataArg.getConsumerId() );
        metricAlert.setAlertTime( metricAlertMetadataArg.getAlertTime() );
        if ( metricAlertMetadataArg.getDayOfWeek() != null ) {
            metricAlert.setDayOfWeek( metricAlertMetadataArg.getDayOfWeek() );
        }
        metricAlert.setSupportsReprocessing( metricAlertMetadataArg.isSupportsReprocessing() );
        metricAlert.setRule( ruleExportMapper.prepareRuleMetadata( metricAlertMetadataArg.getRule() ) );
        metricAlert.setAttachments( blobStoreEntryListToAttachmentList( metricAlertMetadataArg.getAttachments() ) );
        // Metric alerts add only the metric identifiers and the threshold comparison (operator and
        // value); like API management alerts they have no nested metadata.
        metricAlert.setMetricListId( metricAlertMetadataArg.getMetricListId() );
        metricAlert.setMetricSpecId( metricAlertMetadataArg.getMetricSpecId() );
        metricAlert.setMetricType( metricAlertMetadataArg.getMetricType() );
        metricAlert.setThresholdOperator( metricAlertMetadataArg.getThresholdOperator() );
        metricAlert.setThresholdValue( metricAlertMetadataArg.getThresholdValue() );

        return metricAlert;
    }

    /**
     * Maps each of the four handled platform constants to the DTO constant of the same name; null
     * maps to null, and any other constant reaches the default and throws
     * IllegalArgumentException, which aborts the whole alert mapping.
     */
    protected AlertDto.Platform platformToPlatform(Platform platform) {
        if ( platform == null ) {
            return null;
        }

        AlertDto.Platform platform1;

        // Switching on a null enum would throw NullPointerException, which is why the null check
        // comes first.
        switch ( platform ) {
            case CPI: platform1 = AlertDto.Platform.CPI;
            break;
            case PRO: platform1 = AlertDto.Platform.PRO;
            break;
            case API_MANAGEMENT: platform1 = AlertDto.Platform.API_MANAGEMENT;
            break;
            case API_HUB: platform1 = AlertDto.Platform.API_HUB;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + platform );
        }

        return platform1;
    }

    /**
     * Same scheme for alert types: six listed constants map by name, null maps to null, and an
     * unlisted constant throws. For example, CPI_METRIC_ALERT becomes
     * AlertDto.Type.CPI_METRIC_ALERT.
     */
    protected AlertDto.Type alertTypeToType(AlertType alertType) {
        if ( alertType == null ) {
            return null;
        }

        AlertDto.Type type;

        switch ( alertType ) {
            case PRO_MESSAGE_ALERT: type = AlertDto.Type.PRO_MESSAGE_ALERT;
            break;
            case PRO_SCENARIO_ALERT: type = AlertDto.Type.PRO_SCENARIO_ALERT;
            break;
            case CPI_MESSAGE_ALERT: type = AlertDto.Type.CPI_MESSAGE_ALERT;
            break;
            case CPI_METRIC_ALERT: type = AlertDto.Type.CPI_METRIC_ALERT;
            break;
            case CPI_SCENARIO_ALERT: type = AlertDto.Type.CPI_SCENARIO_ALERT;
            break;
            case API_MGMT_ALERT: type = AlertDto.Type.API_MGMT_ALERT;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + alertType );
        }

        return type;
    }

    /**
     * Keeps order, duplicates and null elements, since alertTypeToType returns null for null; for
     * example [PRO_MESSAGE_ALERT, null, PRO_MESSAGE_ALERT] becomes a three-element list with the
     * same pattern. An empty input gives a new empty list, a null input gives null.
     */
    protected List<AlertDto.Type> alertTypeListToTypeList(List<AlertType> list) {
        if ( list == null ) {
            return null;
        }

        // Presized to the source size because exactly one entry is added per source element.
        List<AlertDto.Type> list1 = new ArrayList<>( list.size() );
        for ( AlertType alertType : list ) {
            list1.add( alertTypeToType( alertType ) );
        }

        return list1;
    }

    /**
     * Builds a new list with one attachment per entry in source order; null entries become null
     * attachments because the blob mapper returns null for them, and a null list yields null.
     */
    protected List<AlertDto.Attachment> blobStoreEntryListToAttachmentList(List<BlobStoreEntry> list) {
        if ( list == null ) {
            return null;
        }

        List<AlertDto.Attachment> list1 = new ArrayList<>( list.size() );
        for ( BlobStoreEntry blobStoreEntry : list ) {
            // Any exception from the blob mapper propagates and aborts the whole alert mapping,
            // since there is no per-element handling.
            list1.add( blobStoreEntryExportMapper.prepareAttachmentForExport( blobStoreEntry ) );
        }

        return list1;
    }

    /**
     * Copies the PRO scenario fields (channel, adapter and related integration object) into a new
     * ProAlert.ScenarioMetadata; values are copied as returned, with no defaulting of nulls.
     */
    protected ProAlert.ScenarioMetadata scenarioMetadataToScenarioMetadata(ProAlertMetadata.ScenarioMetadata scenarioMetadata) {
        if ( scenarioMetadata == null ) {
            return null;
        }

        ProAlert.ScenarioMetadata scenarioMetadata1 = new ProAlert.ScenarioMetadata();

        scenarioMetadata1.setScenarioId( scenarioMetadata.getScenarioId() );
        scenarioMetadata1.setChannelParty( scenarioMetadata.getChannelParty() );
        scenarioMetadata1.setChannelService( scenarioMetadata.getChannelService() );
        scenarioMetadata1.setChannelName( scenarioMetadata.getChannelName() );
        scenarioMetadata1.setAdapterType( scenarioMetadata.getAdapterType() );
        scenarioMetadata1.setAdapterNamespace( scenarioMetadata.getAdapterNamespace() );
        scenarioMetadata1.setRelatedIntegrationObjectType( scenarioMetadata.getRelatedIntegrationObjectType() );
        scenarioMetadata1.setRelatedIntegrationObjectName( scenarioMetadata.getRelatedIntegrationObjectName() );
        scenarioMetadata1.setRelatedIntegrationObjectId( scenarioMetadata.getRelatedIntegrationObjectId() );

        return scenarioMetadata1;
    }

    /**
     * Copies the PRO message fields, including ids, routing parties, services, interface and
     * status flags, into a new ProAlert.MessageMetadata.
     */
    protected ProAlert.MessageMetadata messageMetadataToMessageMetadata(ProAlertMetadata.MessageMetadata messageMetadata) {
        if ( messageMetadata == null ) {
            return null;
        }

        ProAlert.MessageMetadata messageMetadata1 = new ProAlert.MessageMetadata();

        messageMetadata1.setMessageId( messageMetadata.getMessageId() );
        messageMetadata1.setReferenceId( messageMetadata.getReferenceId() );
        messageMetadata1.setParentId( messageMetadata.getParentId() );
        messageMetadata1.setMessageKey( messageMetadata.getMessageKey() );
        messageMetadata1.setDirection( messageMetadata.getDirection() );
        messageMetadata1.setQualityOfService( messageMetadata.getQualityOfService() );
        messageMetadata1.setStartTime( messageMetadata.getStartTime() );
        messageMetadata1.setStatus( messageMetadata.getStatus() );
        messageMetadata1.setMonitoringUrl( messageMetadata.getMonitoringUrl() );
        messageMetadata1.setTimesFailed( messageMetadata.getTimesFailed() );
        messageMetadata1.setFromParty( messageMetadata.getFromParty() );
        messageMetadata1.setFromService( messageMetadata.getFromService() );
        messageMetadata1.setInterfaceName( messageMetadata.getInterfaceName() );
        messageMetadata1.setInterfaceNamespace( messageMetadata.getInterfaceNamespace() );
        messageMetadata1.setToParty( messageMetadata.getToParty() );
        messageMetadata1.setToService( messageMetadata.getToService() );
        messageMetadata1.setRestartable( messageMetadata.isRestartable() );
        messageMetadata1.setCancelable( messageMetadata.isCancelable() );
        messageMetadata1.setPayloadAttachmentId( messageMetadata.getPayloadAttachmentId() );

        return messageMetadata1;
    }

    /**
     * CPI counterpart of the scenario helper: only integration flow name, version, package name
     * and related object id are carried over.
     */
    protected CpiAlert.ScenarioMetadata scenarioMetadataToScenarioMetadata1(CpiAlertMetadata.ScenarioMetadata scenarioMetadata) {
        if ( scenarioMetadata == null ) {
            return null;
        }

        CpiAlert.ScenarioMetadata scenarioMetadata1 = new CpiAlert.ScenarioMetadata();

        scenarioMetadata1.setIntegrationFlowName( scenarioMetadata.getIntegrationFlowName() );
        scenarioMetadata1.setIntegrationFlowVersion( scenarioMetadata.getIntegrationFlowVersion() );
        scenarioMetadata1.setIntegrationPackageName( scenarioMetadata.getIntegrationPackageName() );
        scenarioMetadata1.setRelatedIntegrationObjectId( scenarioMetadata.getRelatedIntegrationObjectId() );

        return scenarioMetadata1;
    }

    /**
     * Converts one custom header into its DTO by name and value; it is reached only through the
     * list helper below.
     */
    protected CpiAlert.CpiCustomHeaderDto cpiCustomHeaderToCpiCustomHeaderDto(CpiCustomHeader cpiCustomHeader) {
        if ( cpiCustomHeader == null ) {
            return null;
        }

        CpiAlert.CpiCustomHeaderDto cpiCustomHeaderDto = new CpiAlert.CpiCustomHeaderDto();

        cpiCustomHeaderDto.setName( cpiCustomHeader.getName() );
        cpiCustomHeaderDto.setValue( cpiCustomHeader.getValue() );

        return cpiCustomHeaderDto;
    }

    /**
     * Keeps header order and duplicates, so two headers with the same name both appear in the
     * output; null headers become null DTOs, and a null list stays null.
     */
    protected List<CpiAlert.CpiCustomHeaderDto> cpiCustomHeaderListToCpiCustomHeaderDtoList(List<CpiCustomHeader> list) {
        if ( list == null ) {
            return null;
        }

        List<CpiAlert.CpiCustomHeaderDto> list1 = new ArrayList<>( list.size() );
        for ( CpiCustomHeader cpiCustomHeader : list ) {
            list1.add( cpiCustomHeaderToCpiCustomHeaderDto( cpiCustomHeader ) );
        }

        return list1;
    }

    /**
     * Copies CPI message metadata, including log window, application identifiers, sender, receiver
     * and payload attachment ids, into a new CpiAlert.MessageMetadata.
     */
    protected CpiAlert.MessageMetadata messageMetadataToMessageMetadata1(CpiAlertMetadata.MessageMetadata messageMetadata) {
        if ( messageMetadata == null ) {
            return null;
        }

        CpiAlert.MessageMetadata messageMetadata1 = new CpiAlert.MessageMetadata();

        messageMetadata1.setMessageId( messageMetadata.getMessageId() );
        messageMetadata1.setLastErrorModelStepId( messageMetadata.getLastErrorModelStepId() );
        messageMetadata1.setStatus( messageMetadata.getStatus() );
        messageMetadata1.setCustomStatus( messageMetadata.getCustomStatus() );
        messageMetadata1.setLogLevel( messageMetadata.getLogLevel() );
        messageMetadata1.setLogStart( messageMetadata.getLogStart() );
        messageMetadata1.setLogEnd( messageMetadata.getLogEnd() );
        messageMetadata1.setApplicationMessageId( messageMetadata.getApplicationMessageId() );
        messageMetadata1.setApplicationMessageType( messageMetadata.getApplicationMessageType() );
        messageMetadata1.setSender( messageMetadata.getSender() );
        messageMetadata1.setReceiver( messageMetadata.getReceiver() );
        messageMetadata1.setAlternateWebLink( messageMetadata.getAlternateWebLink() );
        messageMetadata1.setRestartable( messageMetadata.isRestartable() );
        // Both payload attachment ids are copied as identifiers only; no payload is loaded here.
        messageMetadata1.setRestartPayloadAttachmentId( messageMetadata.getRestartPayloadAttachmentId() );
        messageMetadata1.setFirstLoggedPayloadAttachmentId( messageMetadata.getFirstLoggedPayloadAttachmentId() );
        // Custom headers are the only nested list in the message metadata and are rebuilt through
        // the list helper rather than shared with the source list.
        messageMetadata1.setCustomHeaders( cpiCustomHeaderListToCpiCustomHeaderDtoList( messageMetadata.getCustomHeaders() ) );

        return messageMetadata1;
    }
}
