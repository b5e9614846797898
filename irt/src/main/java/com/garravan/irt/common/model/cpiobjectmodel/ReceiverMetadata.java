/*
 * Serializable receiver endpoint data: component type, URL and credential name; Lombok's toString
 * leaves out the inherited CpiEndpointMetadata fields.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ReceiverMetadata extends CpiEndpointMetadata implements Serializable {

    private String componentType;

    private String url;

    private String credentialName;

}
