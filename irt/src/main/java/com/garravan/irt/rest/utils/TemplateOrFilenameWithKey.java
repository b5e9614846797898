/*
 * Pairs a template or file name with an inbound message key. Lombok supplies accessors and
 * constructors, and the hand-written equals and hashCode, which treat two nulls as equal, are used
 * instead of generated ones.
 */
package com.garravan.irt.rest.utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class TemplateOrFilenameWithKey {

    private String templateOrFileName;

    private String inboundMessageKey;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TemplateOrFilenameWithKey that = (TemplateOrFilenameWithKey) o;

        if (templateOrFileName != null ? !templateOrFileName.equals(that.templateOrFileName) : that.templateOrFileName != null) {
            return false;
        }
        return inboundMessageKey != null ? inboundMessageKey.equals(that.inboundMessageKey) : that.inboundMessageKey == null;
    }

    /**
     * Null fields count as 0, so a null name with key "a" hashes to 31 * 0 + 97 = 97.
     */
    @Override
    public int hashCode() {
        int result = templateOrFileName != null ? templateOrFileName.hashCode() : 0;
        result = 31 * result + (inboundMessageKey != null ? inboundMessageKey.hashCode() : 0);
        return result;
    }

}
