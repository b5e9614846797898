/*
 * Carries a requested transport status together with a reviewer comment and a landscape item id,
 * exposed through Lombok accessors.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TransportStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTransportStatusRequest {

    private TransportStatus transportStatus;
    private String reviewerComment;
    private String landscapeItemId;

}
