/*
 * Carries the input for converting one integrated configuration, plus per-branch routing context,
 * through the conversion handlers. Four lookup maps (channels, XSLTs, operation mappings,
 * operations) are fixed at construction. Log data, options, parameters, module replacements and
 * script resources are set through fluent with-methods that return the same instance. The copy
 * constructor makes a new holder that shares every map and object reference of its source, so a
 * branch's receiver or rule can be changed on the copy without touching the source's fields, while
 * changes made inside a shared map are seen by both. calculateRoutingInfo turns the current
 * receiver and receiver interface rule into a branch id.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConversionInputData {
    private final IntegratedConfiguration750 integratedConfiguration;
    private final Map<CommunicationChannelID, ChannelData> channelsMap;
    private final Map<XsltKey, XsltData> xsltMap;
    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;
    private final Map<DesignObjectID, OperationEntity> operationEntityMap;
    private MigrationLogData migrationLogData;
    private MigrationOptions migrationOptions;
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
     * Starts with four empty mutable maps and every other field null; the lazy getters below fill
     * in defaults for options, parameters, replacements and script resources on first read.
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
     * Keeps the given maps by reference, without copying, so later changes made by the caller are
     * visible here; all other fields stay null until set.
     */
    public ConversionInputData(
        IntegratedConfiguration750 integratedConfiguration,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        Map<XsltKey, XsltData> xsltMap,
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
        Map<DesignObjectID, OperationEntity> operationEntityMap
    ) {
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    /**
     * Reads through the getters, so a source whose options, parameters, replacement list or script
     * map was still null gets a new default stored on it as well as on the copy. Log data, parent
     * vertex, rules, receiver, interface and label are copied as they are, including null.
     */
    public ConversionInputData(ConversionInputData conversionInputData) {
        this.integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        this.parentVertex = conversionInputData.getParentVertex();
        this.receiverDeterminationRule = conversionInputData.getReceiverDeterminationRule();
        this.receiverInterfaceRule = conversionInputData.getReceiverInterfaceRule();
        this.receiver = conversionInputData.getReceiver();
        this.receiverInterface = conversionInputData.getReceiverInterface();
        this.channelsMap = conversionInputData.getChannelsMap();
        this.xsltMap = conversionInputData.getXsltMap();
        this.operationMappingEntityMap = conversionInputData.getOperationMappingEntityMap();
        this.flowLabel = conversionInputData.getFlowLabel();
        this.operationEntityMap = conversionInputData.getOperationEntityMap();
        this.migrationLogData = conversionInputData.getMigrationLogData();
        this.migrationOptions = conversionInputData.getMigrationOptions();
        this.iflowParameters = conversionInputData.getIflowParameters();
        this.icoParameters = conversionInputData.getIcoParameters();
        this.moduleReplacements = conversionInputData.getModuleReplacements();
        this.archiveProgramNameToCpiScriptResourceMap = conversionInputData.getArchiveProgramNameToCpiScriptResourceMap();
    }

    /**
     * Every with-method assigns one field and returns this, not a new instance, so chained calls
     * all act on the same object; copy first when the source must keep its values.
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
     * This and the next four getters create and keep an empty default on first call, so they never
     * return null and callers can add to the returned list or map in place.
     */
    public MigrationOptions getMigrationOptions() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        return migrationOptions;
    }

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

    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }

        return moduleReplacements;
    }

    public Map<String, CpiScriptResource> getArchiveProgramNameToCpiScriptResourceMap() {
        if (archiveProgramNameToCpiScriptResourceMap == null) {
            archiveProgramNameToCpiScriptResourceMap = new HashMap<>();
        }

        return archiveProgramNameToCpiScriptResourceMap;
    }

    /**
     * Builds the branch id from the receiver name, the mapping name and the first receiver
     * interface name, joined by a pipe. With component BC_A and no party, mapping OM_1 and
     * interface SI_2, the id is BC_A|OM_1|SI_2; with only OM_1 it is BC_A|OM_1; with only SI_2 it
     * is BC_A||SI_2, since the empty mapping name is still appended; with neither it is just BC_A,
     * and with no receiver the id starts empty.
     */
    public RoutingInfo calculateRoutingInfo() {
        String receiverName = getReceiverName();
        String operationMappingName = getOperationMappingName();
        String receiverInterfaceName = getReceiverInterfaceName();
        StringBuilder routingBranchIdBuilder = new StringBuilder(receiverName);
        if (StringUtils.isNotEmpty(operationMappingName) || StringUtils.isNotEmpty(receiverInterfaceName)) {
            routingBranchIdBuilder.append("|").append(operationMappingName);
            if (StringUtils.isNotEmpty(receiverInterfaceName)) {
                routingBranchIdBuilder.append("|").append(receiverInterfaceName);
            }
        }

        return new RoutingInfo(routingBranchIdBuilder.toString(), receiverName);
    }

    /**
     * Without a party id the bare component id is used; with one, the receiver's own toString form
     * is used, so ids with and without a party differ in format. No receiver gives an empty
     * string.
     */
    private String getReceiverName() {
        if (receiver == null) {
            return "";
        }
        if (StringUtils.isEmpty(receiver.getPartyID())) {
            return receiver.getComponentID();
        } else {
            return receiver.toString();
        }
    }

    /**
     * Empty when there is no interface rule or the rule has no mapping.
     */
    private String getOperationMappingName() {
        if (receiverInterfaceRule == null || receiverInterfaceRule.getMapping() == null) {
            return "";
        }
        return receiverInterfaceRule.getMapping().getName();
    }


    /**
     * Only the first interface of the rule is used; a null or empty interface list gives an empty
     * string.
     */
    private String getReceiverInterfaceName() {
        if (receiverInterfaceRule == null || CollectionUtils.isEmpty(receiverInterfaceRule.getInterface())) {
            return "";
        }
        return receiverInterfaceRule.getInterface().get(0).getName();
    }

    public IntegratedConfiguration750 getIntegratedConfiguration() {
        return integratedConfiguration;
    }

    public Map<CommunicationChannelID, ChannelData> getChannelsMap() {
        return channelsMap;
    }

    public Map<XsltKey, XsltData> getXsltMap() {
        return xsltMap;
    }

    public Map<DesignObjectID, OperationMappingEntity> getOperationMappingEntityMap() {
        return operationMappingEntityMap;
    }

    public Map<DesignObjectID, OperationEntity> getOperationEntityMap() {
        return operationEntityMap;
    }

    /**
     * Unlike the lazy getters, this returns null when no log data was set.
     */
    public MigrationLogData getMigrationLogData() {
        return migrationLogData;
    }

    public CPIFlowComponent getParentVertex() {
        return parentVertex;
    }

    public ReceiverDeterminationRule getReceiverDeterminationRule() {
        return receiverDeterminationRule;
    }

    public IntegratedConfigurationReceiverInterfaceRule getReceiverInterfaceRule() {
        return receiverInterfaceRule;
    }

    public CommunicationComponentID getReceiver() {
        return receiver;
    }

    public DesignObjectID getReceiverInterface() {
        return receiverInterface;
    }

    public String getFlowLabel() {
        return flowLabel;
    }

    /**
     * Plain setter beside withIflowParameters; passing null here makes the next getIflowParameters
     * call create a fresh default.
     */
    public void setIflowParameters(final IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
    }
}
