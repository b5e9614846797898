/*
 * Pairs the bytes of an XSLT stylesheet with the id and name of the migration template it belongs
 * to. The constructor is private, so instances come only from the static of factories.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class XsltData {

    private String migrationTemplateId;
    private String migrationTemplateName;
    private byte[] xsltPayload;

    /**
     * Leaves the template id null, so callers reading the id must allow for null.
     */
    @Deprecated
    public static XsltData of(String migrationTemplateName, byte[] xsltPayload) {
        return new XsltData(null, migrationTemplateName, xsltPayload);
    }

    /**
     * The payload array is stored as passed, so later changes to that array show here.
     */
    private XsltData(String migrationTemplateId, String migrationTemplateName, byte[] xsltPayload) {
        this.migrationTemplateId = migrationTemplateId;
        this.migrationTemplateName = migrationTemplateName;
        this.xsltPayload = xsltPayload;
    }

    public static XsltData of(String migrationTemplateId, String migrationTemplateName, byte[] xsltPayload) {
        return new XsltData(migrationTemplateId, migrationTemplateName, xsltPayload);
    }
}
