/*
 * Describes one communication channel as a serializable bean with Lombok accessors: its identity,
 * adapter, protocols, direction, modules and parameter groups. Identity rests on channelID alone,
 * which drives both equality and ordering. Collection getters create their collection on first
 * access, so callers can add to the returned list, set or map without a null check. ModuleEntity
 * is a flattened copy of a ProcessStep's module fields, tagged with a GarravanModuleType.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.ModuleTypeCode;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.ChannelModule;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality and hash code use channelID only, so two instances for the same channel but with
 * different settings collapse into one entry of a hash set or map.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = "channelID")
public class ChannelInfo implements Serializable, Comparable<ChannelInfo> {

    public enum GarravanModuleType {
        IRT_MODULE,
        STANDARD_ADAPTER_MODULE,
        CUSTOM_MODULE,
        EDI_MODULE
    }

    /**
     * Value type whose equality covers all four fields, so equal module name, type and parameter
     * group but different GarravanModuleType still count as distinct.
     */
    @Setter
    @Getter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    public static class ModuleEntity implements Serializable {
        private String moduleName;
        private ModuleTypeCode moduleType;
        private String parameterGroupID;
        private GarravanModuleType garravanModuleType;

        /**
         * processStep must be non-null; its module name, type and parameter group ID are read
         * once, here.
         */
        public ModuleEntity(ProcessStep processStep, GarravanModuleType garravanModuleType) {
            this.moduleName = processStep.getModuleName();
            this.moduleType = processStep.getModuleType();
            this.parameterGroupID = processStep.getParameterGroupID();
            this.garravanModuleType = garravanModuleType;
        }
    }

    private String trackedObjectId;
    private CommunicationChannelID channelID;
    private AdapterType adapterType;
    private String adapterEngineName;
    private String messageProtocol;
    private String messageProtocolVersion;
    private String transportProtocol;
    private String transportProtocolVersion;
    private ChannelDirection direction;
    private Set<ChannelModule> configuredModules;
    private boolean containsPasswordParameters;
    private boolean hasCustomOrEdiModules;
    private Map<String, String> responseOneWayBeanParameters;
    private Map<String, String> defaultAdapterSpecificAttributes;
    private List<ProcessStep> customOrEdiProcessSteps;
    private List<ModuleEntity> moduleEntities;
    private List<ParameterGroup> parameterGroups;
    private ProcessingType processingType;

    /**
     * Stores and returns an insertion-ordered set, so additions made through the returned set
     * persist; a null field is replaced on the next call.
     */
    public Set<ChannelModule> getConfiguredModules() {
        if (configuredModules == null) {
            configuredModules = new LinkedHashSet<>();
        }
        return configuredModules;
    }

    /**
     * Same lazy pattern for each collection getter below: the stored instance is returned, and an
     * empty one is created when the field is null.
     */
    public List<ModuleEntity> getModuleEntities() {
        if (moduleEntities == null) {
            moduleEntities = new ArrayList<>();
        }
        return moduleEntities;
    }

    public Map<String, String> getResponseOneWayBeanParameters() {
        if (responseOneWayBeanParameters == null) {
            responseOneWayBeanParameters = new HashMap<>();
        }
        return responseOneWayBeanParameters;
    }

    public Map<String, String> getDefaultAdapterSpecificAttributes() {
        if (defaultAdapterSpecificAttributes == null) {
            defaultAdapterSpecificAttributes = new HashMap<>();
        }
        return defaultAdapterSpecificAttributes;
    }

    public List<ProcessStep> getCustomOrEdiProcessSteps() {
        if (customOrEdiProcessSteps == null) {
            customOrEdiProcessSteps = new ArrayList<>();
        }
        return customOrEdiProcessSteps;
    }

    public List<ParameterGroup> getParameterGroups() {
        if (parameterGroups == null) {
            parameterGroups = new ArrayList<>();
        }
        return parameterGroups;
    }

    /**
     * Makes Jackson build a LinkedHashSet, so module order from the JSON input survives
     * deserialization, matching the ordered set the getter creates.
     */
    @JsonDeserialize(as = LinkedHashSet.class)
    public void setConfiguredModules(Set<ChannelModule> configuredModules) {
        this.configuredModules = configuredModules;
    }

    /**
     * Orders by party ID, then component ID, then channel ID. StringUtils.compare puts null before
     * any non-null value. Both objects need a non-null channelID. Example: (P1, C2, X) sorts
     * before (P1, C3, A) because the component decides first.
     */
    @Override
    public int compareTo(ChannelInfo o) {
        int partyComparisonResult = StringUtils.compare(this.channelID.getPartyID(), o.channelID.getPartyID());
        if (partyComparisonResult != 0) {
            return partyComparisonResult;
        }
        int componentComparisonResult = StringUtils.compare(this.channelID.getComponentID(), o.channelID.getComponentID());
        if (componentComparisonResult != 0) {
            return componentComparisonResult;
        }
        return StringUtils.compare(this.channelID.getChannelID(), o.channelID.getChannelID());
    }
}
