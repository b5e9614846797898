/*
 * Describes an integration artifact operation with package, tenant, system and message details,
 * and getFullName turns artifact and resource names into one tracked object name.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.TrackedObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static java.lang.String.format;

@Getter
@Setter
@ToString
public class CpiHelperIntegrationRequest {

    public String getFullName() {
        // Resource types match case-sensitively: Script gets the script/ prefix and XSLT gets
        // mapping/, so artifact A with resource x.groovy is built from A and script/x.groovy.
        if ("Script".equals(resourceObjectType)) {
            return TrackedObject.buildNameForCpiOrApiMgmtResource(
                artifactTechnicalName, format("script/%s", resourceName)
            );
        } else if ("XSLT".equals(resourceObjectType)) {
            return TrackedObject.buildNameForCpiOrApiMgmtResource(
                artifactTechnicalName, format("mapping/%s", resourceName)
            );
        } else {
            // Any other or null resource type yields only the artifact technical name, ignoring
            // resourceName.
            return artifactTechnicalName;
        }
    }

    private String operation;
    private String packageTechnicalName;
    private String objectType;
    private String artifactTechnicalName;
    private String resourceObjectType;
    private String resourceName;
    private String tenantHost;
    private String systemId;
    private String messageGuid;
}
