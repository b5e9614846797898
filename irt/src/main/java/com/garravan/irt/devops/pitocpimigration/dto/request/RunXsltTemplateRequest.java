/*
 * Mutable holder for source PI channel XML, an XSLT template as text, an iflow tracked object id
 * and a ProfileType.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class RunXsltTemplateRequest {

    private String sourcePiChannelXml;
    private String xsltTemplate;
    private String iflowTrackedObjectId;
    private ProfileType profileType;

}
