/*
 * Extends the integration carrier with the message data and the raw XML document bytes for a
 * message, passing the shared four fields up to the parent constructor.
 */
package com.garravan.irt.monitoring.alert.request;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.response.PiMessageData;
import com.garravan.irt.service.supporttool.XPathEvaluator;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ProExternalIntegrationsDto extends ExternalIntegrationsDto {
    private PiMessageData piMessageData;
    /**
     * The array reference is kept as passed, not copied.
     */
    private byte[] xmlDoc;

    /**
     * The first four arguments fill the inherited fields in the parent's declared order: agent,
     * xp, rule, alert.
     */
    public ProExternalIntegrationsDto(final Agent agent, final XPathEvaluator xp, final Rule rule, final Alert alert, PiMessageData piMessageData, byte[] xmlDoc) {
        super(agent, xp, rule, alert);
        this.piMessageData = piMessageData;
        this.xmlDoc = xmlDoc;
    }
}
