/*
 * Mutable bean that names a license item by id, together with an object name, a system id and
 * boolean testing, devOps and migration flags.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ModifyObjectLicenseDto {

    private String irtLicenseItemId;

    private String objectName;
    private String systemId;
    private boolean testing;
    private boolean devOps;
    private boolean migration;

}
