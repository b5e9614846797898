/*
 * Pairs an XSLT key with a migration template id, with Lombok-generated accessors, equals,
 * hashCode and toString.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import lombok.Data;

@Data
public class ChannelMapping {

    private XsltKey xsltKey;
    private String migrationTemplateId;

}
