/*
 * Request body for a transport configuration update that names a landscape and a tracked object
 * and carries a list of directory object parameters.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class UpdateTransportConfigurationWithStaticValuesRequestV1 {
    private String landscapeName;
    private String trackedObjectName;
    private List<DirectoryObjectParameter> directoryObjectParameters;
}
