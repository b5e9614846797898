/*
 * Carries the name and bytes of a Java program's replacement script, reports the JAVA_PROGRAM type
 * and places the file under the script resources folder.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public class JavaProgramConversionResult extends ResourceConversionResult {

    public JavaProgramConversionResult(String name, byte[] payload) {
        super(name, payload);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.JAVA_PROGRAM;
    }

    @Override
    public String getResourcePath() {
        // The name "X.groovy" gives src/main/resources/script/X.groovy.
        return String.format("src/main/resources/script/%s", name);
    }
}
