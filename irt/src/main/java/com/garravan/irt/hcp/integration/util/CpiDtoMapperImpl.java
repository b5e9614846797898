/*
 * Each single-object method returns null for null input; otherwise it builds a new target and
 * copies fields one by one. Each list method walks its input in order and calls the matching
 * single-object method, so the output keeps the input's length and order. Artifact mapping fills
 * the nested additional data through cpiArtifactToAdditionalData and turns the tracked-object type
 * string into an enum with Enum.valueOf. Property mapping converts between two PropertyType enums
 * through an explicit switch. No state is kept between calls.
 */
package com.garravan.irt.hcp.integration.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

public class CpiDtoMapperImpl implements CpiDtoMapper {

    @Override
    public CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact) {
        if ( cpiArtifact == null ) {
            return null;
        }

        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();

        // The nested object is built from the same artifact, and version is copied into it as
        // designArtifactVersion as well as onto the top level below.
        cpiIntegrationObjectData.setDeserializedAdditionalData( cpiArtifactToAdditionalData( cpiArtifact ) );
        cpiIntegrationObjectData.setExternalId( cpiArtifact.getExternalId() );
        cpiIntegrationObjectData.setPackageName( cpiArtifact.getPackageName() );
        cpiIntegrationObjectData.setTechnicalName( cpiArtifact.getTechnicalName() );
        cpiIntegrationObjectData.setDisplayedName( cpiArtifact.getDisplayedName() );
        cpiIntegrationObjectData.setVersion( cpiArtifact.getVersion() );
        cpiIntegrationObjectData.setCreationDate( cpiArtifact.getCreationDate() );
        cpiIntegrationObjectData.setCreatedBy( cpiArtifact.getCreatedBy() );
        cpiIntegrationObjectData.setModificationDate( cpiArtifact.getModificationDate() );
        cpiIntegrationObjectData.setModifiedBy( cpiArtifact.getModifiedBy() );
        cpiIntegrationObjectData.setDeploymentDate( cpiArtifact.getDeploymentDate() );
        cpiIntegrationObjectData.setDeployedBy( cpiArtifact.getDeployedBy() );
        cpiIntegrationObjectData.setStatus( cpiArtifact.getStatus() );
        cpiIntegrationObjectData.setDeployed( cpiArtifact.isDeployed() );
        cpiIntegrationObjectData.setDescription( cpiArtifact.getDescription() );

        // Only null is skipped, which leaves trackedObjectType unset. A non-null string must match
        // a TrackedObjectType constant name exactly, including case, or Enum.valueOf throws
        // IllegalArgumentException and the whole artifact mapping fails.
        if ( cpiArtifact.getTrackedObjectType() != null ) {
            cpiIntegrationObjectData.setTrackedObjectType( Enum.valueOf( TrackedObjectType.class, cpiArtifact.getTrackedObjectType() ) );
        }

        return cpiIntegrationObjectData;
    }

    @Override
    public List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts) {
        if ( cpiArtifacts == null ) {
            return null;
        }

        // The list is presized to the input size because exactly one entry is added per input
        // element.
        List<CpiIntegrationObjectData> list = new ArrayList<CpiIntegrationObjectData>( cpiArtifacts.size() );
        for ( CpiArtifact cpiArtifact : cpiArtifacts ) {
            // A null element yields a null entry rather than being skipped, because the
            // single-object method returns null for it.
            list.add( cpiArtifactToCpiIntegrationObjectData( cpiArtifact ) );
        }

        return list;
    }

    @Override
    public RunStepProperty messageRunStepPropertyToRunStepProperty(MessageRunStepProperty messageRunStepProperty) {
        if ( messageRunStepProperty == null ) {
            return null;
        }

        RunStepProperty runStepProperty = new RunStepProperty();

        runStepProperty.setName( messageRunStepProperty.getName() );
        runStepProperty.setValue( messageRunStepProperty.getValue() );
        // The enum conversion keeps a null type as null and throws for any source constant it does
        // not list.
        runStepProperty.setPropertyType( propertyTypeToPropertyType( messageRunStepProperty.getPropertyType() ) );

        return runStepProperty;
    }

    @Override
    public List<RunStepProperty> messageRunStepPropertiesToRunStepProperties(List<MessageRunStepProperty> messageRunStepProperties) {
        if ( messageRunStepProperties == null ) {
            return null;
        }

        List<RunStepProperty> list = new ArrayList<RunStepProperty>( messageRunStepProperties.size() );
        for ( MessageRunStepProperty messageRunStepProperty : messageRunStepProperties ) {
            list.add( messageRunStepPropertyToRunStepProperty( messageRunStepProperty ) );
        }

        return list;
    }

    /**
     * Creates a fresh AdditionalData on every call, so mapped objects never share one. The null
     * guard returns null, which leaves the parent's additional data empty.
     */
    protected CpiIntegrationObjectData.AdditionalData cpiArtifactToAdditionalData(CpiArtifact cpiArtifact) {
        if ( cpiArtifact == null ) {
            return null;
        }

        CpiIntegrationObjectData.AdditionalData additionalData = new CpiIntegrationObjectData.AdditionalData();

        additionalData.setPackageTechnicalName( cpiArtifact.getPackageTechnicalName() );
        additionalData.setPackageExternalId( cpiArtifact.getPackageExternalId() );
        additionalData.setDesignArtifactVersion( cpiArtifact.getVersion() );

        return additionalData;
    }

    /**
     * Constants are matched one by one by constant rather than by ordinal, so reordering either
     * enum does not change results.
     */
    protected PropertyType propertyTypeToPropertyType(com.garravan.integration.cpi.entity.message_processing.PropertyType propertyType) {
        if ( propertyType == null ) {
            return null;
        }

        PropertyType propertyType1;

        switch ( propertyType ) {
            case RUN_STEP_PROPERTY: propertyType1 = PropertyType.RUN_STEP_PROPERTY;
                break;
            case TRACE_MESSAGE_HEADER: propertyType1 = PropertyType.TRACE_MESSAGE_HEADER;
                break;
            case TRACE_MESSAGE_EXCHANGE: propertyType1 = PropertyType.TRACE_MESSAGE_EXCHANGE;
                break;
            // Any source constant missing from this switch throws IllegalArgumentException. The
            // exception propagates through messageRunStepPropertyToRunStepProperty and aborts the
            // whole list conversion.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + propertyType );
        }

        return propertyType1;
    }
}
