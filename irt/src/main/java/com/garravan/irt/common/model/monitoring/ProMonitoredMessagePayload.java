/*
 * Mutable holder linking a payload id and a caption to a monitored-message metadata id. Lombok
 * makes the fields private and generates getters, setters, toString and a no-argument constructor.
 */
package com.garravan.irt.common.model.monitoring;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE)
@Setter
@Getter
@NoArgsConstructor
@ToString
public class ProMonitoredMessagePayload {

    String proMonitoredMessageMetadataId;

    String payloadId;

    String caption;

    /**
     * Sets all three fields at once, in declaration order.
     */
    public ProMonitoredMessagePayload(String proMonitoredMessageMetadataId, String payloadId, String caption) {
        this.proMonitoredMessageMetadataId = proMonitoredMessageMetadataId;
        this.payloadId = payloadId;
        this.caption = caption;
    }
}
