package com.garravan.irt.common.dto.adaptermessagemonitor;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An entry of the audit log of a PI message: when it was written, the status and the text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageMonitoringLog {

    private Date time;

    private String status;

    private String text;
}
