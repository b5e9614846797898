/*
 * Six flags steering a message-group lookup and its run mode.
 */
package com.garravan.irt.service.polling.pi.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class MessageGroupLookupOptions implements Serializable {
    /**
     * Only an all-arguments constructor exists, so positional callers depend on this field order.
     */
    private boolean skipSuccessorsLookup;
    private boolean skipLookupByRefToMsgIdAndCorrelationId;
    private boolean skipParentLookup;
    private boolean isRecording;
    private boolean isBaselineTesting;
    private boolean isRegressionTesting;
}
