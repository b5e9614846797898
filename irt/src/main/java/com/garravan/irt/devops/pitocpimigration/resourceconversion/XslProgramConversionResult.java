/*
 * Carries the name and bytes of an XSL mapping, reports the XSL_PROGRAM type and places the file
 * under the mapping resources folder.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public class XslProgramConversionResult extends ResourceConversionResult {

    public XslProgramConversionResult(String name, byte[] payload) {
        super(name, payload);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.XSL_PROGRAM;
    }

    @Override
    public String getResourcePath() {
        // The name "m.xsl" gives src/main/resources/mapping/m.xsl.
        return String.format("src/main/resources/mapping/%s", name);
    }
}
