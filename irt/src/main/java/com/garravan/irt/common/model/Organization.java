/*
 * Holds an organization's name, the date it stays active until, and its external system type;
 * toString also prints the inherited entity fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.OrganizationExternalSystemType;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class Organization extends AbstractEntity {

    private String name;

    private Date activeUntil;

    private OrganizationExternalSystemType externalSystemType;

}
