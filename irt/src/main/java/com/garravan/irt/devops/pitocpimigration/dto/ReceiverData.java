/*
 * Describes one PI receiver for the migration: party, system, channel, modules, adapter settings,
 * protocols, interfaces and the operation mappings applied. The nested types describe each
 * operation mapping, with its mapping programs and parameters, and each parameter, with its name,
 * type and value. The hand-written list getters create an empty list when the field is null, so
 * they never return null. interfaceDeterminationNames and receiverInterfaces have no such getter
 * and can return null.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverData {

    private String partyID;
    private String receiverSystem;
    private String receiverChannel;
    private String receiverType;
    private String receiverModules;
    private String adapterConfiguration;
    private String messageProtocol;
    private String transportProtocol;
    private List<OperationMappingItem> operationMappingItems;
    private List<String> interfaceDeterminationNames;
    private List<DesignObjectID> receiverInterfaces;

    public List<OperationMappingItem> getOperationMappingItems() {
        if (operationMappingItems == null) {
            operationMappingItems = new ArrayList<>();
        }
        return operationMappingItems;
    }

    /**
     * The Lombok getters for name and multiplicity can return null; only the three list getters
     * below never do.
     */
    @Getter
    @Setter
    @ToString
    public static class OperationMappingItem {

        private String name;
        private List<TrackedObjectShortInfo> mappingPrograms;
        /**
         * Nothing here keeps this list and the string list below the same length.
         */
        private List<OperationMappingParameterWithValue> operationMappingParameters;
        private List<String> operationMappingParameterHumanReadableStrings;
        private String multiplicity;

        public List<TrackedObjectShortInfo> getMappingPrograms() {
            if (mappingPrograms == null) {
                mappingPrograms = new ArrayList<>();
            }
            return mappingPrograms;
        }

        public List<OperationMappingParameterWithValue> getOperationMappingParameters() {
            if (operationMappingParameters == null) {
                operationMappingParameters = new ArrayList<>();
            }
            return operationMappingParameters;
        }

        public List<String> getOperationMappingParameterHumanReadableStrings() {
            if (operationMappingParameterHumanReadableStrings == null) {
                operationMappingParameterHumanReadableStrings = new ArrayList<>();
            }
            return operationMappingParameterHumanReadableStrings;
        }
    }

    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    public static class OperationMappingParameterWithValue {

        private String name;
        private String type;
        /**
         * Held as Object, with no check against the type field.
         */
        private Object value;

    }
}
