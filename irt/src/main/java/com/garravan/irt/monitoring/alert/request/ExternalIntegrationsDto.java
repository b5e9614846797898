/*
 * Serializable carrier for an agent, an XPath evaluator, a rule and an alert, with
 * Lombok-generated accessors and both a no-argument and an all-argument constructor.
 */
package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.service.supporttool.XPathEvaluator;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class ExternalIntegrationsDto implements Serializable {
    @ToString.Include
    private Agent agent;
    private XPathEvaluator xp;
    private Rule rule;
    @ToString.Include
    private Alert alert;
}
