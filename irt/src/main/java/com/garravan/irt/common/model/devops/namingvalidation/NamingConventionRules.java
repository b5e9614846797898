/*
 * Entity that adds an agent id and a CSV-formatted rules string to the members inherited from
 * AbstractEntity.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NamingConventionRules extends AbstractEntity {

    private String agentId;
    /**
     * Holds the rules as raw text; nothing here parses it.
     */
    private String rulesCsv;

}
