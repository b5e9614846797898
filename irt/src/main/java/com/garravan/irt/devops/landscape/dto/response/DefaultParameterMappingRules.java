/*
 * Pairs a platform and a binary flag with a set of parameter mapping rules, using Lombok accessors
 * and both constructors.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DefaultParameterMappingRules {

    private Platform platform;

    /**
     * Lombok names this primitive boolean's getter isBinary(), not getBinary().
     */
    private boolean binary;

    private ParameterMappingRules rules;

}
