/*
 * Response body that pairs a list of transports with a separate total count, so a caller can show
 * one page and still know the overall size.
 */
package com.garravan.irt.rest.response;

import com.garravan.irt.common.model.transport.Transport;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class GetTransportsByFilterResponse {

    /**
     * full count of transports
     */
    private int totalCountOfTransports;

    private List<Transport> transports;

}
