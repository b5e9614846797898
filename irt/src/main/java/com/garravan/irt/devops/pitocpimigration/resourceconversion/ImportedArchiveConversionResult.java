/*
 * Carries the name and bytes of a converted imported archive, reports the IMPORTED_ARCHIVE type
 * and places the file under the lib resources folder.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.ToString;

@ToString
public class ImportedArchiveConversionResult extends ResourceConversionResult {

    public ImportedArchiveConversionResult(String name, byte[] payload) {
        super(name, payload);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.IMPORTED_ARCHIVE;
    }

    @Override
    public String getResourcePath() {
        // The name "a.jar" gives src/main/resources/lib/a.jar.
        return String.format("src/main/resources/lib/%s", name);
    }
}
