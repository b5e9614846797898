/*
 * Extends ProService with a comparison of two module processes and passes every directory client
 * straight to the parent constructor. checkModuleEquals treats process steps as an unordered
 * collection compared with equals, counting repeats. It treats parameter groups as keyed by their
 * id, each compared by its parameter name-to-value map.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ScenarioManagementAbstractService extends ProService {

    public ScenarioManagementAbstractService(IntegratedConfigurationClient integratedConfigurationClient,
                                             IntegratedConfiguration750Client integratedConfiguration750Client,
                                             SenderAgreementClient senderAgreementClient,
                                             ReceiverAgreementClient receiverAgreementClient,
                                             CommunicationChannelClient communicationChannelClient,
                                             BusinessComponentClient businessComponentClient,
                                             ChangeListClient changeListClient) {
        super(integratedConfigurationClient, integratedConfiguration750Client, senderAgreementClient, receiverAgreementClient, communicationChannelClient, businessComponentClient, changeListClient);
    }

    /**
     * Returns true only when both processes hold the same process steps with the same repeats, in
     * any order, and the same parameter group ids with equal name/value maps.
     */
    protected boolean checkModuleEquals(ModuleProcess oldModuleProcess, ModuleProcess newModuleProcess) {
        // Differing sizes settle the answer before any element is compared.
        if (oldModuleProcess.getProcessStep().size() != newModuleProcess.getProcessStep().size()
            || oldModuleProcess.getParameterGroup().size() != newModuleProcess.getParameterGroup().size()) {
            return false;
        }

        // Working copy in which each matched step is removed once, so repeats must match repeats.
        // Example: old [A, B, A] against new [A, A, B] removes A, A and B and ends empty, while
        // old [A, B, B] against new [A, A, B] fails on the second A.
        List<ProcessStep> oldProcessStep = new ArrayList<>(oldModuleProcess.getProcessStep());
        for (ProcessStep processStep : newModuleProcess.getProcessStep()) {
            if (!oldProcessStep.contains(processStep)) {
                return false;
            }
            oldProcessStep.remove(processStep);
        }
        if (!oldProcessStep.isEmpty()) {
            return false;
        }
        // Keyed by parameter group id, so groups match regardless of their order.
        Map<String, ParameterGroup> oldParameterGroupMap = Utils.buildIdToObjectMap(oldModuleProcess.getParameterGroup(), ParameterGroup::getParameterGroupID);
        for (ParameterGroup parameterGroup : newModuleProcess.getParameterGroup()) {
            if (!oldParameterGroupMap.containsKey(parameterGroup.getParameterGroupID())) {
                return false;
            }
            // Removing the matched group means a second new group with the same id finds no entry,
            // and the method returns false.
            ParameterGroup oldParameterGroup = oldParameterGroupMap.remove(parameterGroup.getParameterGroupID());
            // Parameters are compared as name-to-value maps, so their order within the group does
            // not matter.
            if (!Objects.equals(buildNameValueMap(oldParameterGroup.getParameter()), buildNameValueMap(parameterGroup.getParameter()))) {
                return false;
            }
        }
        // True only when every old group was matched by a new one.
        return oldParameterGroupMap.isEmpty();
    }

    private Map<String, String> buildNameValueMap(List<RestrictedGenericProperty> properties) {
        return Utils.buildMapFromList(properties, RestrictedGenericProperty::getName, RestrictedGenericProperty::getValue);
    }
}
