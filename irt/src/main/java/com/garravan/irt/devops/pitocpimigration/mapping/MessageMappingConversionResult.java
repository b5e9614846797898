/*
 * Carries the result of converting one message mapping: the payload held by the parent class, plus
 * maps of dependent schemas, WSDL payloads and Groovy scripts keyed by string, and a set of
 * library names. Each collection is created on its getter's first call, so callers fill them
 * through the returned references.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConversionResult;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MessageMappingConversionResult extends ResourceConversionResult {

    //name of schema , schema file content
    private Map<String, byte[]> dependentSchemas;
    private Map<String, byte[]> wsdlPayloads;

    private Map<String, byte[]> userDefinedFunctionsGroovyScripts;

    private Set<String> cpiFunctionLibrariesNames;

    public MessageMappingConversionResult(String name, byte[] payload) {
        super(name, payload);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.MESSAGE_MAPPING;
    }

    @Override
    public String getResourcePath() {
        // The name is appended unchanged, e.g. name "Orders.mmap" gives
        // src/main/resources/mapping/Orders.mmap.
        return String.format("src/main/resources/mapping/%s", name);
    }

    /**
     * Lazy creation means this never returns null, and later calls return the same mutable map.
     */
    public Map<String, byte[]> getDependentSchemas() {
        if (dependentSchemas == null) {
            dependentSchemas = new HashMap<>();
        }
        return dependentSchemas;
    }

    public Map<String, byte[]> getUserDefinedFunctionsGroovyScripts() {
        if (userDefinedFunctionsGroovyScripts == null) {
            userDefinedFunctionsGroovyScripts = new HashMap<>();
        }
        return userDefinedFunctionsGroovyScripts;
    }

    public Map<String, byte[]> getWsdlPayloads() {
        if (wsdlPayloads == null) {
            wsdlPayloads = new HashMap<>();
        }
        return wsdlPayloads;
    }

    public Set<String> getCpiFunctionLibrariesNames() {
        if (cpiFunctionLibrariesNames == null) {
            cpiFunctionLibrariesNames = new HashSet<>();
        }
        return cpiFunctionLibrariesNames;
    }
}
