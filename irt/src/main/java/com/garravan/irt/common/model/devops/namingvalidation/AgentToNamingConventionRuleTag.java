/*
 * Mutable Lombok bean linking an agent id to a tag id and tag name, created through the builder or
 * either constructor.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AgentToNamingConventionRuleTag {
    private String agentId;
    private String tagId;
    private String name;
}
