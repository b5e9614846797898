/*
 * Carries HTTPS settings as a JAXB root element, with Lombok @Data generating getters, setters,
 * equals, hashCode and toString.
 */
package com.fendenex.environet.evo.system.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement
public class HttpsConfigDto {

    private Boolean httpsConfigFailed;
    private Boolean httpsOn;
    private Boolean usingProvidedCert;
    private String privateKeyFileBytes;
    private String publicCertFileBytes;
    private String intermediateCertFileBytes;
}
