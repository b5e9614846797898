/*
 * Entity that pairs a credential string with a tracked object identifier.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SecurityContentCredential extends AbstractEntity {

    private String trackedObjectId;
    private String credential;
}
