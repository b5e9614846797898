/*
 * Pairs an external definition's XI object payload and WSDL payload with its metadata, plus a map
 * from external message name to root element value. Lombok generates the accessors and the no-args
 * constructor, and the three-argument constructor covers everything except the map.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class ExternalDefinitionEntity {

    private byte[] xiObjectPayload;
    private byte[] externalWsdlPayload;
    private ExternalDefinitionMetadata externalDefinitionMetadata;
    private Map<String, String> externalMessageNameToRootElementValue;

    /**
     * Leaves the map null; its getter creates an empty HashMap on first read.
     */
    public ExternalDefinitionEntity(
        byte[] xiObjectPayload,
        byte[] externalWsdlPayload,
        ExternalDefinitionMetadata externalDefinitionMetadata
    ) {
        this.xiObjectPayload = xiObjectPayload;
        this.externalWsdlPayload = externalWsdlPayload;
        this.externalDefinitionMetadata = externalDefinitionMetadata;
    }

    /**
     * Never returns null, so entries can be put straight into the returned map.
     */
    public Map<String, String> getExternalMessageNameToRootElementValue() {
        if (externalMessageNameToRootElementValue == null) {
            externalMessageNameToRootElementValue = new HashMap<>();
        }
        return externalMessageNameToRootElementValue;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class ExternalDefinitionMetadata {

        private String name;
        private String swcName;
        private String externalId;
        private ExternalDefinitionCategory category;
        /**
         * Lombok names this getter isHasExternalImports.
         */
        private boolean hasExternalImports;
        /**
         * Starts empty with the no-args constructor; the all-args constructor replaces it with
         * whatever list is passed.
         */
        private List<String> externalMessageIds = new ArrayList<>();

    }

}
