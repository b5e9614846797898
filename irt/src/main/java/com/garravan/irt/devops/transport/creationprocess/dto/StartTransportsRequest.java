/*
 * Groups several single-transport creation requests so they can be sent together in one
 * serializable object; the list stays null until set.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * Request to create transports
 */
@ToString
@Getter
@Setter
public class StartTransportsRequest implements Serializable {

    private List<CreateTransportRequest> createTransportRequests;
}
