/*
 * Carries everything one conversion pass needs: the integrated configuration, lookup maps for
 * channels, XSLT data, operation mappings and operations, and the routing context of one branch
 * (parent component, receiver rules, receiver, receiver interface, flow label). A caller builds it
 * with a constructor and then fills in context through the fluent with... methods, each of which
 * changes this instance and returns it. The copy constructor shares every map and object reference
 * with its source, so a copy can hold different routing fields while the lookups stay common. Five
 * getters create an empty default on first read, so they never return null. calculateRoutingInfo
 * joins receiver, operation mapping and first receiver interface into a branch id.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters only where none is written by hand, so the five lazy getters below
 * replace the generated ones for their fields.
 */
@Getter
public class ConversionInputData {

    private final IntegratedConfiguration750 integratedConfiguration;

    /**
     * Final only fixes the reference; the map itself stays mutable, and the two public
     * multi-argument constructors either create it empty or take the caller's instance.
     */
    private final Map<CommunicationChannelID, ChannelData> channelsMap;

    private final Map<XsltKey, XsltData> xsltMap;

    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;

    private final Map<DesignObjectID, OperationEntity> operationEntityMap;

    private MigrationLogData migrationLogData;

    private MigrationOptions migrationOptions;

    /**
     * This field can be set through both the generated setter and withIflowParameters; both write
     * the same field.
     */
    @Setter
    private IFlowParameters iflowParameters;

    private ICOParameters icoParameters;

    private List<ModuleReplacement> moduleReplacements;

    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap;

    private CPIFlowComponent parentVertex;

    private ReceiverDeterminationRule receiverDeterminationRule;

    private IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule;

    private CommunicationComponentID receiver;

    private DesignObjectID receiverInterface;

    private String flowLabel;

    /**
     * Starts all four lookup maps empty and leaves the routing context, options and parameters
     * null until they are set or lazily defaulted.
     */
    @Deprecated
    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = new HashMap<>();
        this.xsltMap = new HashMap<>();
        this.operationMappingEntityMap = new HashMap<>();
        this.operationEntityMap = new HashMap<>();
    }

    /**
     * Stores the given maps as they are, without copying, so later changes made by the caller are
     * visible here and the other way round.
     */
    public ConversionInputData(IntegratedConfiguration750 integratedConfiguration,
                               Map<CommunicationChannelID, ChannelData> channelsMap,
                               Map<XsltKey, XsltData> xsltMap,
                               Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
                               Map<DesignObjectID, OperationEntity> operationEntityMap) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    /**
     * Reads the source through its getters, so the lazy getters first create any missing defaults
     * on the source; both instances then share those same objects, and changing options,
     * parameters, replacements or the script map through one shows in the other.
     */
    public ConversionInputData(ConversionInputData original) {
        this.integratedConfiguration = original.getIntegratedConfiguration();
        this.parentVertex = original.getParentVertex();
        this.receiverDeterminationRule = original.getReceiverDeterminationRule();
        this.receiverInterfaceRule = original.getReceiverInterfaceRule();
        this.receiver = original.getReceiver();
        this.receiverInterface = original.getReceiverInterface();
        this.channelsMap = original.getChannelsMap();
        this.xsltMap = original.getXsltMap();
        this.operationMappingEntityMap = original.getOperationMappingEntityMap();
        this.flowLabel = original.getFlowLabel();
        this.operationEntityMap = original.getOperationEntityMap();
        this.migrationLogData = original.getMigrationLogData();
        this.migrationOptions = original.getMigrationOptions();
        this.iflowParameters = original.getIflowParameters();
        this.icoParameters = original.getIcoParameters();
        this.moduleReplacements = original.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = original.getArchiveProgramNameToCpiScriptResourceMap();
    }

    /**
     * Changes and returns this same instance rather than a new one; two branches that need
     * different context must each start from their own copy.
     */
    public ConversionInputData withParentVertex(CPIFlowComponent parentEdge) {
        this.parentVertex = parentEdge;
        return this;
    }

    public ConversionInputData withReceiverRule(ReceiverDeterminationRule receiverRule) {
        this.receiverDeterminationRule = receiverRule;
        return this;
    }

    public ConversionInputData withReceiverInterfaceRule(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        this.receiverInterfaceRule = receiverInterfaceRule;
        return this;
    }

    public ConversionInputData withReceiver(CommunicationComponentID receiver) {
        this.receiver = receiver;
        return this;
    }

    public ConversionInputData withReceiverInterface(DesignObjectID receiverInterface) {
        this.receiverInterface = receiverInterface;
        return this;
    }

    public ConversionInputData withFlowLabel(String flowLabel) {
        this.flowLabel = flowLabel;
        return this;
    }

    public ConversionInputData withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public ConversionInputData withMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        return this;
    }

    public ConversionInputData withIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
        return this;
    }

    public ConversionInputData withIcoParameters(ICOParameters icoParameters) {
        this.icoParameters = icoParameters;
        return this;
    }

    public ConversionInputData withModuleReplacements(List<ModuleReplacement> moduleReplacements) {
        this.moduleReplacements = moduleReplacements;
        return this;
    }

    public ConversionInputData withArchiveProgramNameToCpiScriptResourceMap(Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        this.archiveProgramNameToCpiScriptResourceMap = archiveProgramNameToCpiScriptResourceMap;
        return this;
    }

    /**
     * Creates the default once and stores it, so later calls return the same object and changes
     * made to it persist.
     */
    public MigrationOptions getMigrationOptions() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        return migrationOptions;
    }

    /**
     * Same lazy pattern as getMigrationOptions; this getter replaces the Lombok one, while the
     * setter on the field stays generated.
     */
    public IFlowParameters getIflowParameters() {
        if (iflowParameters == null) {
            iflowParameters = new IFlowParameters();
        }
        return iflowParameters;
    }

    public ICOParameters getIcoParameters() {
        if (icoParameters == null) {
            icoParameters = new ICOParameters();
        }
        return icoParameters;
    }

    /**
     * An empty list created here is stored, so items a caller adds to the returned list stay in
     * this instance.
     */
    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }

    /**
     * Like the other lazy getters, stores the new empty map so entries added through the returned
     * reference are kept.
     */
    public Map<String, CpiScriptResource> getArchiveProgramNameToCpiScriptResourceMap() {
        if (archiveProgramNameToCpiScriptResourceMap == null) {
            archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        }
        return archiveProgramNameToCpiScriptResourceMap;
    }

    public RoutingInfo calculateRoutingInfo() {
        String receiverName = getReceiverName();
        String operationMappingName = getOperationMappingName();
        String receiverInterfaceName = getReceiverInterfaceName();

        StringBuilder routingBranchIdBuilder = new StringBuilder(receiverName);
        // Separators are added only when a mapping or interface name exists, so a receiver-only
        // branch has no trailing bar.
        if (StringUtils.isNotEmpty(operationMappingName) || StringUtils.isNotEmpty(receiverInterfaceName)) {
            routingBranchIdBuilder.append("|");
            routingBranchIdBuilder.append(operationMappingName);
            if (StringUtils.isNotEmpty(receiverInterfaceName)) {
                routingBranchIdBuilder.append("|");
                routingBranchIdBuilder.append(receiverInterfaceName);
            }
        }

        // The branch id is the first argument and the plain receiver name the second, so branches
        // to the same receiver share a receiver name but differ by id.
        return new RoutingInfo(routingBranchIdBuilder.toString(), receiverName);
    }

    /**
     * Returns null when either the receiver interface rule or its mapping is missing.
     */
    public DesignObjectID getOperationMapping() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping();
        }
        return null;
    }

    /**
     * With no receiver the name is empty, which makes the branch id start with the separator if a
     * mapping or interface follows.
     */
    private String getReceiverName() {
        if (receiver == null) {
            return "";
        }
        // A receiver without a party is named by its component id alone; with a party, the whole
        // CommunicationComponentID string form is used.
        if (StringUtils.isEmpty(receiver.getPartyID())) {
            return receiver.getComponentID();
        }
        return receiver.toString();
    }

    private String getOperationMappingName() {
        if (receiverInterfaceRule != null && receiverInterfaceRule.getMapping() != null) {
            return receiverInterfaceRule.getMapping().getName();
        }
        return "";
    }

    /**
     * Only the first interface of the rule's list goes into the name; any further interfaces do
     * not affect the branch id.
     */
    private String getReceiverInterfaceName() {
        if (receiverInterfaceRule != null && !CollectionUtils.isEmpty(receiverInterfaceRule.getInterface())) {
            return receiverInterfaceRule.getInterface().get(0).getName();
        }
        return "";
    }

}
