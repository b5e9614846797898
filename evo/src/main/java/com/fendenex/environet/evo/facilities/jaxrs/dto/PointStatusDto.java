package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;

import java.io.Serializable;

import lombok.Data;

/**
 * The status of a point as its poller last reported it, with the cause of a fault.
 */
@Data
public class PointStatusDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private ComponentStatus status;
    private String faultCause;
}
