/*
 * Short summary of an integration object; it only adds a toString that includes the inherited
 * fields.
 */
package com.garravan.irt.common.model;

import lombok.ToString;

@ToString(callSuper = true)
public class PiObjectShortInfo extends IntegrationObjectShortInfo {

    public PiObjectShortInfo(IntegrationObject integrationObject) {
        super(integrationObject);
    }
}
