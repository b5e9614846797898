/*
 * Holds one custom mapping between a source and a target tracked object: technical and displayed
 * names, plus sender metadata URLs. Jackson skips the target fields under their own names. With
 * default getter detection, each target value comes out through an old/new getter pair, and both
 * getters return the same stored value.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class CustomMappingData {

    private TrackedObjectType objectType;

    private String sourceTechnicalName;

    @JsonIgnore
    private String targetTechnicalName;

    private String sourceDisplayedName;

    @JsonIgnore
    private String targetDisplayedName;

    private List<UrlObject> senderMetadataUrls;

    /**
     * Never returns null: the first call stores an empty list in the field, so items added to the
     * returned list stay on this object.
     */
    public List<UrlObject> getSenderMetadataUrls() {
        if (senderMetadataUrls == null) {
            senderMetadataUrls = new ArrayList<>();
        }
        return senderMetadataUrls;
    }

    public String getOldTargetTechnicalName() {
        return targetTechnicalName;
    }

    public String getNewTargetTechnicalName() {
        return targetTechnicalName;
    }

    public String getOldTargetDisplayedName() {
        return targetDisplayedName;
    }

    public String getNewTargetDisplayedName() {
        return targetDisplayedName;
    }

    @Getter
    @Setter
    @ToString
    public static class UrlObject {

        private String sourceUrl;

        /**
         * As in the outer class, sourceUrl is serialized directly, while targetUrl shows only
         * through the two getters below.
         */
        @JsonIgnore
        private String targetUrl;

        public String getOldTargetUrl() {
            return targetUrl;
        }

        public String getNewTargetUrl() {
            return targetUrl;
        }
    }
}
