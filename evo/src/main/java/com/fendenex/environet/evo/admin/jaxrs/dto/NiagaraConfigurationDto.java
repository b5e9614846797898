/*
 * Trap credentials of the station's SNMPv3 user, with protocols as well as passwords held as plain
 * strings.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import lombok.Data;

@Data
public class NiagaraConfigurationDto {

    private java.lang.String trapsV3AuthPassword;
    private java.lang.String trapsV3AuthProtocol;
    private java.lang.String trapsV3PrivPassword;
    private java.lang.String trapsV3PrivProtocol;
    private java.lang.String trapsV3UserName;
}
