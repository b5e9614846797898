/*
 * Request pairing a list of alert ids with a single AlertStatus, so one status value is carried
 * for all listed ids.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class UpdateAlertsStatusRequest {

    private List<String> alertIds;

    private AlertStatus alertStatus;
}
