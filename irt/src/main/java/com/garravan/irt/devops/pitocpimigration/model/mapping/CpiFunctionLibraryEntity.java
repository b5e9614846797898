/*
 * Holds one function library's identity, its Java source location and the functions it exposes,
 * with nested value types for those functions and their parameters. parseName derives the library,
 * package, class, file name and path from one tracked-object name, while the remaining fields
 * arrive through setters. The raw payload and the function list stay out of JSON, and the list is
 * created empty on first read so callers can add to it directly.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpiFunctionLibraryEntity {

    /**
     * Lazy groups split at the first '|', then the first '/', then the first '.', giving library,
     * package, class and extension; the extension keeps any further dots.
     */
    private static final Pattern CPI_FUN_LIB_NAME_PATTERN = Pattern.compile("^(.*?)\\|(.*?)\\/(.*?)\\.(.*)$");

    private String oid;
    private String functionLibrariesOid;
    private String cpiPackageName;
    private String functionLibrariesName;
    private String javaPackageName;
    private String javaClassName;
    private String fileName;
    private String filePath;
    @JsonIgnore
    private byte[] payload;
    @JsonIgnore
    private List<Function> functions;

    /**
     * Never returns null, so callers may add to the returned list in place; toString calls this
     * too, so printing the entity also creates the list.
     */
    public List<Function> getFunctions() {
        if (functions == null) {
            functions = new ArrayList<>();
        }
        return functions;
    }

    /**
     * Overwrites only the five name-derived fields. For "lib.jar|a.b/Util.java" it sets library
     * "lib.jar", package "a.b", class "Util", file "Util.java" and path "src/main/java/a.b",
     * keeping the package dots in the path.
     */
    public void parseName(String trackedObjectName) {
        //CLASSDATA_3.2_1e65550b15aa4b0faf7624cf38dc8c80.jar|com.sap.it.op.agent.collector.param/ConstantMapping.java
        Matcher matcher = CPI_FUN_LIB_NAME_PATTERN.matcher(trackedObjectName);
        // A name lacking '|' then '/' then '.' leaves every field unchanged and throws.
        if (!matcher.find()) {
            throw new IllegalArgumentException(String.format("Can't parse CPI_FUNC_LIB name %s", trackedObjectName));
        }
        String functionLibrariesName = matcher.group(1);
        String packageName = matcher.group(2);
        String className = matcher.group(3);
        String extension = matcher.group(4);
        this.functionLibrariesName = functionLibrariesName;
        this.javaPackageName = packageName;
        this.javaClassName = className;
        this.fileName = String.format("%s.%s", className, extension);
        this.filePath = String.format("src/main/%s/%s", extension, packageName);
    }

    @Getter
    @Setter
    @ToString
    public static class Function {

        private String cpiFunctionLibrariesName;
        private String javaClassName;
        private String javaFunctionName;
        private String category;
        private String title;
        private String executionType;
        private String key;
        private List<UDFParam> params;

        /**
         * For example, category "Text" and title "trim" give "Text.trim"; a null part prints as
         * "null".
         */
        public String getFname() {
            return String.format("%s.%s", category, title);
        }

        /**
         * For example, "lib" and "Util" give "lib$Util".
         */
        public String getFns() {
            return String.format("%s$%s", cpiFunctionLibrariesName, javaClassName);
        }

        /**
         * A hand-written getter stops Lombok generating one, and it creates the list on first
         * read.
         */
        public List<UDFParam> getParams() {
            if (params == null) {
                params = new ArrayList<>();
            }
            return params;
        }

    }

    @Getter
    @Setter
    @ToString
    public static class UDFParam {

        private String paramCategory;
        private String title;
        private String paramName;
        private String paramType;

    }

    // -- SETTERS -- 

    public void setOid(final String oid) {
        this.oid = oid;
    }

    public void setFunctionLibrariesOid(final String functionLibrariesOid) {
        this.functionLibrariesOid = functionLibrariesOid;
    }

    public void setCpiPackageName(final String cpiPackageName) {
        this.cpiPackageName = cpiPackageName;
    }

    public void setFunctionLibrariesName(final String functionLibrariesName) {
        this.functionLibrariesName = functionLibrariesName;
    }

    public void setJavaPackageName(final String javaPackageName) {
        this.javaPackageName = javaPackageName;
    }

    public void setJavaClassName(final String javaClassName) {
        this.javaClassName = javaClassName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public String getOid() {
        return this.oid;
    }

    public String getFunctionLibrariesOid() {
        return this.functionLibrariesOid;
    }

    public String getCpiPackageName() {
        return this.cpiPackageName;
    }

    public String getFunctionLibrariesName() {
        return this.functionLibrariesName;
    }

    public String getJavaPackageName() {
        return this.javaPackageName;
    }

    public String getJavaClassName() {
        return this.javaClassName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * These annotations on the setters keep payload and functions from being read from JSON.
     */
    @JsonIgnore
    public void setPayload(final byte[] payload) {
        this.payload = payload;
    }

    @JsonIgnore
    public void setFunctions(final List<Function> functions) {
        this.functions = functions;
    }

    /**
     * The payload is printed byte by byte, so a large payload gives a long string.
     */
    public String toString() {
        return "CpiFunctionLibraryEntity(oid=" + this.getOid() + ", functionLibrariesOid=" + this.getFunctionLibrariesOid() + ", cpiPackageName=" + this.getCpiPackageName() + ", functionLibrariesName=" + this.getFunctionLibrariesName() + ", javaPackageName=" + this.getJavaPackageName() + ", javaClassName=" + this.getJavaClassName() + ", fileName=" + this.getFileName() + ", filePath=" + this.getFilePath() + ", payload=" + java.util.Arrays.toString(this.getPayload()) + ", functions=" + this.getFunctions() + ")";
    }
}
