/*
 * Builds a routing rule from a rule string, a rule type and the PI condition it came from, with
 * Lombok-generated accessors, equality and builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.integration.directory.dto.Condition;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class RoutingRule {

    private String rule;
    private PIRoutingRuleType type;
    private Condition originalPiCondition;

    public enum PIRoutingRuleType {
        NON_XML("NonXML"),
        XML("XML");

        /**
         * Display form of the type, for example "NonXML" for NON_XML.
         */
        private final String title;

        PIRoutingRuleType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
