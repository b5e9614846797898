/*
 * Carries alert search criteria, a consumer id, a date window and a filter object, with Lombok
 * accessors and toString.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.rest.request.AlertFilterRequest;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AlertsSearchRequest {

    private String consumerId;

    private Date startDate;

    private Date endDate;

    private AlertFilterRequest alertFilterRequest;
}
