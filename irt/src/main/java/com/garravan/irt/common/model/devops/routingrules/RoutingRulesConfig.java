package com.garravan.irt.common.model.devops.routingrules;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A class storing all the necessary information about the routing rules of the Integrated Configuration object.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = false)
public class RoutingRulesConfig {

    /**
     * Rules are split by level: receiver rules on the object itself and interface rules per
     * receiver.
     */
    private List<ReceiverRuleConfig> receiverRuleConfigs;

    private List<InterfaceRuleConfig> interfaceRuleConfigs;

}
