/*
 * Interface-level routing rule carrying receiver, operation, operation mapping and interface
 * names. Its key concatenates these four values, with the interface list joined into one string.
 */
package com.garravan.irt.common.model.devops.routingrules;

import com.garravan.integration.directory.dto.Condition;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * A class storing all the necessary information about routing (forwarding) rule at the level of the interface (it may be inherited from the receiver by default).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = false)
public class InterfaceRuleConfig extends AbstractRoutingRule {

    private String receiverName;
    private String operation;
    private String operationMapping;
    private List<String> interfaces;

    public InterfaceRuleConfig(Condition condition, String receiverName, String operation, String operationMapping, List<String> interfaces) {
        // This shorter constructor defaults to inheriting from the source and not from the target.
        super(condition, true, false);
        this.receiverName = receiverName;
        this.operation = operation;
        this.operationMapping = operationMapping;
        this.interfaces = interfaces;
    }

    public InterfaceRuleConfig(Condition condition, boolean inheritFromSource, boolean inheritFromTarget, String receiverName, String operation, String operationMapping, List<String> interfaces) {
        super(condition, inheritFromSource, inheritFromTarget);
        this.receiverName = receiverName;
        this.operation = operation;
        this.operationMapping = operationMapping;
        this.interfaces = interfaces;
    }

    /**
     * Joins the names with ", ", so ["A", "B"] gives "A, B". An empty list gives "".
     */
    public String getInterfacesAsString() {
        return StringUtils.join(interfaces, ", ");
    }

    @Override
    public String getType() {
        return "INTERFACE_RULE";
    }

    @Override
    public String buildKey() {
        // Each null or empty part becomes an empty segment. For example, operation "op", receiver
        // null, mapping "m" and interfaces ["a", "b"] give "op||m|a, b".
        return StringUtils.joinWith("|", StringUtils.defaultIfEmpty(operation, ""), StringUtils.defaultIfEmpty(receiverName, ""),
                StringUtils.defaultIfEmpty(operationMapping, ""), StringUtils.defaultIfEmpty(getInterfacesAsString(), ""));
    }

}
