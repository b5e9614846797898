/*
 * Request carrying new message payload text, its payload id, update flags and replacement dynamic
 * and trace properties.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.RunStepProperty;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class UpdateMessageRequest {

    /**
     * Excluded so the generated toString omits the payload text.
     */
    @ToString.Exclude
    private String newMessagePayload;

    private String payloadId;

    private boolean forceUpdate;

    private boolean stringifiedPayloadChanged;

    private List<DynamicProperty> dynamicProperties;

    private List<RunStepProperty> traceMessageProperties;
}
