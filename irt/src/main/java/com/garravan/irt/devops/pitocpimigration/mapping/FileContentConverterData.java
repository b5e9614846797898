/*
 * Holds a content-converter jar and a list of Groovy scripts, each a name plus bytes. The getters
 * fill in defaults lazily: a null jar name becomes "content-converter.jar" and a null script list
 * becomes an empty ArrayList, both stored on the field, so callers can add scripts straight to the
 * returned list.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public class FileContentConverterData {

    private String contentConverterJarName;
    private byte[] contentConverterJar;
    private List<GroovyScriptData> groovyScriptDataList;

    public String getContentConverterJarName() {
        // Setting the name back to null makes the next get restore the default.
        if (contentConverterJarName == null) {
            contentConverterJarName = "content-converter.jar";
        }
        return contentConverterJarName;
    }

    public List<GroovyScriptData> getGroovyScriptDataList() {
        if (groovyScriptDataList == null) {
            groovyScriptDataList = new ArrayList<>();
        }
        return groovyScriptDataList;
    }

    public FileContentConverterData() {
    }

    /**
     * The list is stored as passed, not copied, so later changes by the caller show through.
     */
    public FileContentConverterData(final String contentConverterJarName, final byte[] contentConverterJar, final List<GroovyScriptData> groovyScriptDataList) {
        this.contentConverterJarName = contentConverterJarName;
        this.contentConverterJar = contentConverterJar;
        this.groovyScriptDataList = groovyScriptDataList;
    }

    public byte[] getContentConverterJar() {
        return contentConverterJar;
    }

    public void setContentConverterJarName(final String contentConverterJarName) {
        this.contentConverterJarName = contentConverterJarName;
    }

    public void setContentConverterJar(final byte[] contentConverterJar) {
        this.contentConverterJar = contentConverterJar;
    }

    public void setGroovyScriptDataList(final List<GroovyScriptData> groovyScriptDataList) {
        this.groovyScriptDataList = groovyScriptDataList;
    }

    @Override
    public String toString() {
        // Goes through the getters, so printing also initializes the defaults; the jar is printed
        // byte by byte through Arrays.toString.
        return "FileContentConverterData(" +
            "contentConverterJarName=" + this.getContentConverterJarName() +
            ", contentConverterJar=" + Arrays.toString(this.getContentConverterJar()) +
            ", groovyScriptDataList=" + this.getGroovyScriptDataList() +
            ")";
    }

    /**
     * Lombok generates accessors and toString here; the generated toString prints the script bytes
     * as an array.
     */
    @Getter
    @Setter
    @ToString
    public static class GroovyScriptData {
        private String groovyScriptName;
        private byte[] groovyScriptContent;

        public GroovyScriptData() {
        }

        public GroovyScriptData(final String groovyScriptName, final byte[] groovyScriptContent) {
            this.groovyScriptName = groovyScriptName;
            this.groovyScriptContent = groovyScriptContent;
        }
    }
}
