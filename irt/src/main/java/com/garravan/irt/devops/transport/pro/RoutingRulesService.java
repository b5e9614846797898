/*
 * Builds routing rule configurations from a stored integrated configuration and merges them with
 * previously stored ones. getRulesConfig loads the tracked object's payload from the blob store
 * and deserializes it. It then turns the payload's receiver rules and receiver interface rules
 * into ReceiverRuleConfig and InterfaceRuleConfig lists.
 * enrichTransportConfigurationDataWithRoutingRulesConfig takes such a current config and, when an
 * older config exists, pairs each current rule with an existing rule of the same key before
 * calling merge on the current rule. In all three branches the current config object is the one
 * finally set on the transport data.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.routingrules.AbstractRoutingRule;
import com.garravan.irt.common.model.devops.routingrules.InterfaceRuleConfig;
import com.garravan.irt.common.model.devops.routingrules.ReceiverRuleConfig;
import com.garravan.irt.common.model.devops.routingrules.RoutingRulesConfig;
import com.garravan.irt.common.model.transport.ProIcoTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.CommonReceiverRule;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RoutingRulesService {

    private static final Logger log = LoggerFactory.getLogger(RoutingRulesService.class);

    /**
     * Source of the compressed payload read by getRulesConfig; supplied through the constructor.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Sets the current routing rules config on the transport configuration data. If the existing transport
     * configuration data has a routing rules config, its receiver and interface rules are merged into the
     * current ones first.
     */
    public void enrichTransportConfigurationDataWithRoutingRulesConfig(
        ProIcoTransportConfigurationData transportConfigurationData,
        TransportConfigurationData existingTransportConfigurationData,
        RoutingRulesConfig currentRoutingRulesConfig
    ) {
        // With no earlier transport data there is nothing to merge, so the current config is
        // stored as it came in.
        if (existingTransportConfigurationData == null) {
            transportConfigurationData.setRoutingRulesConfig(currentRoutingRulesConfig);
            return;
        }

        // The existing data is viewed as the ICO variant only to read its routing rules config;
        // nothing else from it is used.
        RoutingRulesConfig existingRoutingRulesConfig = existingTransportConfigurationData
            .as(ProIcoTransportConfigurationData.class)
            .getRoutingRulesConfig();

        if (existingRoutingRulesConfig == null) {
            transportConfigurationData.setRoutingRulesConfig(currentRoutingRulesConfig);
        } else {
            // The merges are applied to the current rule objects themselves, so the config set on
            // the next line already carries the merged values.
            mergeReceiverRules(currentRoutingRulesConfig.getReceiverRuleConfigs(), existingRoutingRulesConfig.getReceiverRuleConfigs());
            mergeInterfaceRules(currentRoutingRulesConfig.getInterfaceRuleConfigs(), existingRoutingRulesConfig.getInterfaceRuleConfigs());
            transportConfigurationData.setRoutingRulesConfig(currentRoutingRulesConfig);
        }
    }

    public RoutingRulesConfig getRulesConfig(TrackedObject trackedObject, boolean batchMode) {
        // The payload is looked up by both its id and the tracked object's organization id;
        // batchMode is passed to the DAO unchanged.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        // The stored payload is compressed, so it is decompressed before being deserialized into
        // the common integrated configuration.
        CommonIntegratedConfiguration commonIntegratedConfiguration =
            IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload.getDecompressedPayload());
        List<ReceiverRuleConfig> receiverRuleConfigs = getReceiverRuleConfigs(commonIntegratedConfiguration);
        List<InterfaceRuleConfig> interfaceRuleConfigs = getInterfaceRuleConfigs(commonIntegratedConfiguration);

        return new RoutingRulesConfig(receiverRuleConfigs, interfaceRuleConfigs);
    }

    private List<ReceiverRuleConfig> getReceiverRuleConfigs(final CommonIntegratedConfiguration commonIntegratedConfiguration) {
        List<ReceiverRuleConfig> receiverRuleConfigs = new ArrayList<>();

        // One ReceiverRuleConfig is produced per receiver rule, in source order; an empty rule
        // list gives an empty result.
        List<CommonReceiverRule> commonReceiverRules = commonIntegratedConfiguration.getReceivers()
            .getReceiverRules();

        for (CommonReceiverRule commonReceiverRule : commonReceiverRules) {
            ReceiverRuleConfig receiverRuleConfig = new ReceiverRuleConfig(
                commonReceiverRule.getCondition(),
                commonReceiverRule.getOperation(),
                commonReceiverRule.getReceiversAsStrings()
            );
            receiverRuleConfigs.add(receiverRuleConfig);
        }

        return receiverRuleConfigs;
    }

    private List<InterfaceRuleConfig> getInterfaceRuleConfigs(final CommonIntegratedConfiguration commonIntegratedConfiguration) {
        List<InterfaceRuleConfig> interfaceRuleConfigs = new ArrayList<>();

        // Rules are flattened: each receiver interface contributes one InterfaceRuleConfig per
        // rule, tagged with that receiver's string form. For example, two receivers with two rules
        // each give four entries.
        for (ReceiverInterfaces receiverInterface : commonIntegratedConfiguration.getReceiverInterfaces()) {
            List<IntegratedConfigurationReceiverInterfaceRule> receiverInterfaceRule = receiverInterface.getReceiverInterfaceRule();
            for (IntegratedConfigurationReceiverInterfaceRule integratedConfigurationReceiverInterfaceRule : receiverInterfaceRule) {
                // The mapping and every interface are reduced to their names through
                // TrackedObject.extractName before being stored.
                InterfaceRuleConfig interfaceRuleConfig = new InterfaceRuleConfig(
                    integratedConfigurationReceiverInterfaceRule.getCondition(),
                    receiverInterface.getReceiver().toString(),
                    integratedConfigurationReceiverInterfaceRule.getOperation(),
                    TrackedObject.extractName(integratedConfigurationReceiverInterfaceRule.getMapping()),
                    Utils.getValuesList(integratedConfigurationReceiverInterfaceRule.getInterface(),
                        TrackedObject::extractName)
                );
                interfaceRuleConfigs.add(interfaceRuleConfig);
            }
        }
        return interfaceRuleConfigs;
    }

    private void mergeReceiverRules(
        List<ReceiverRuleConfig> currentReceiverRuleConfigs,
        List<ReceiverRuleConfig> existingReceiverRuleConfigs
    ) {
        // Both sides are indexed by rule key. The current-side index is used only to count how
        // many current rules share a key when choosing a match.
        Map<String, List<AbstractRoutingRule>> keyToExistingReceiverRuleConfigs = getKeyToRoutingRules(existingReceiverRuleConfigs);
        Map<String, List<AbstractRoutingRule>> keyToCurrentReceiverRuleConfigs = getKeyToRoutingRules(currentReceiverRuleConfigs);
        // Each current rule is matched on its own, so two current rules whose conditions both
        // match one existing rule both merge from it.
        for (ReceiverRuleConfig currentReceiverRuleConfig : currentReceiverRuleConfigs) {
            mergeRoutingRule(currentReceiverRuleConfig, keyToExistingReceiverRuleConfigs, keyToCurrentReceiverRuleConfigs);
        }
    }

    private void mergeInterfaceRules(
        List<InterfaceRuleConfig> currentInterfaceRuleConfigs,
        List<InterfaceRuleConfig> existingInterfaceRuleConfigs
    ) {
        Map<String, List<AbstractRoutingRule>> keyToExistingInterfaceRuleConfigs = getKeyToRoutingRules(existingInterfaceRuleConfigs);
        Map<String, List<AbstractRoutingRule>> keyToCurrentInterfaceRuleConfigs = getKeyToRoutingRules(currentInterfaceRuleConfigs);
        for (InterfaceRuleConfig currentInterfaceRuleConfig : currentInterfaceRuleConfigs) {
            // Same key-based matching as for receiver rules, applied to the interface rule
            // configs.
            mergeRoutingRule(currentInterfaceRuleConfig, keyToExistingInterfaceRuleConfigs, keyToCurrentInterfaceRuleConfigs);
        }
    }

    private void mergeRoutingRule(
        AbstractRoutingRule currentRoutingRule,
        Map<String, List<AbstractRoutingRule>> keyToExistingRoutingRules,
        Map<String, List<AbstractRoutingRule>> keyToCurrentRoutingRules
    ) {
        AbstractRoutingRule existingRoutingRule = findAbstractRoutingRule(currentRoutingRule, keyToExistingRoutingRules,
            keyToCurrentRoutingRules);
        // A current rule with no counterpart is left unchanged.
        if (existingRoutingRule != null) {
            currentRoutingRule.merge(existingRoutingRule);
        }
    }

    private Map<String, List<AbstractRoutingRule>> getKeyToRoutingRules(List<? extends AbstractRoutingRule> existingRoutingRules) {
        // groupingBy keeps encounter order inside each list, so the first rule with a given key
        // stays at index 0 and rules with duplicate keys share one list.
        return existingRoutingRules.stream()
            .collect(Collectors.groupingBy(AbstractRoutingRule::getKey,
                Collectors.mapping(Function.identity(), Collectors.toList())));
    }

    private AbstractRoutingRule findAbstractRoutingRule(
        AbstractRoutingRule currentRoutingRule,
        Map<String, List<AbstractRoutingRule>> keyToExistingRoutingRules,
        Map<String, List<AbstractRoutingRule>> keyToCurrentRoutingRules
    ) {
        // The current rule's condition, in string form, is what gets compared against each
        // existing rule's initial source condition.
        return findAbstractRoutingRule(currentRoutingRule.getKey(), currentRoutingRule.getConditionAsString(), keyToExistingRoutingRules, keyToCurrentRoutingRules);
    }

    // A single rule per key on both sides matches directly; otherwise the existing rule is matched by its initial condition
    private AbstractRoutingRule findAbstractRoutingRule(
        String key,
        String condition,
        Map<String, List<AbstractRoutingRule>> keyToExistingRoutingRules,
        Map<String, List<AbstractRoutingRule>> keyToCurrentRoutingRules
    ) {
        List<AbstractRoutingRule> existingRoutingRules = keyToExistingRoutingRules.get(key);
        // No existing rule with this key means the current rule has nothing to merge from.
        if (CollectionUtils.isEmpty(existingRoutingRules)) {
            return null;
        } else {
            List<AbstractRoutingRule> currentRoutingRulesWithTheSameKey = keyToCurrentRoutingRules.get(key);
            // Example: one existing and one current rule with key K pair up even if their
            // conditions differ. With two current rules under K, each one must instead find an
            // existing rule whose initial source condition string equals its own condition.
            if (CollectionUtils.size(existingRoutingRules) == 1 && CollectionUtils.size(currentRoutingRulesWithTheSameKey) == 1) {
                return existingRoutingRules.get(0);
            } else {
                for (AbstractRoutingRule existingRoutingRule : existingRoutingRules) {
                    // Objects.equals lets a null condition match a null initial condition; the
                    // first match in list order wins.
                    if (Objects.equals(existingRoutingRule.getInitialSourceConditionAsString(), condition)) {
                        return existingRoutingRule;
                    }
                }
            }
            // Several candidates and no condition match leave the current rule unmerged.
            return null;
        }
    }

    /**
     * The DAO is given here and kept in a final field for the service's lifetime.
     */
    public RoutingRulesService(final BlobStoreEntryDao blobStoreEntryDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
    }
}
