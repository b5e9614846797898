/*
 * Pairs a tracked object id with an SVG image for a scenario documentation report, and writes its
 * own toString instead of Lombok's.
 */
package com.garravan.irt.common.dto.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class GenerateScenarioDocumentationReportRequest {

    private String trackedObjectId;

    private String svgImage;

    // only the image size is printed, not the image itself
    @Override
    public String toString() {
        // For example, a 5000-character image prints as svgImage size=5000, and a null image
        // prints as size=0, the same as an empty one.
        return new StringBuilder().append("GenerateScenarioDocumentationReportRequest{trackedObjectId='")
                .append(trackedObjectId).append('\'').append(", svgImage size=")
                .append(svgImage != null ? String.valueOf(svgImage.length()) : "0").append('}').toString();
    }

}
