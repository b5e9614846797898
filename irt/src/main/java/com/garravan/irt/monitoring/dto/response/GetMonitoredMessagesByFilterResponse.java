/*
 * Carries the result of a monitored-message filter query back to the client: the matching messages
 * and an Integer count, exposed through Lombok getters and constructors.
 */
package com.garravan.irt.monitoring.dto.response;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMonitoredMessagesByFilterResponse {

    private List<MonitoredMessage> monitoredMessages;

    private Integer countOfMonitoredMessages;
}
