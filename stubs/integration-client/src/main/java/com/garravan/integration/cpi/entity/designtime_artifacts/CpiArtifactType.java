// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

/**
 * Design-time artifact kinds, with the name the workspace API uses for them.
 */
public enum CpiArtifactType {
    IFLOW("iflows"),
    VALUE_MAPPING("valuemappings"),
    SCRIPT_COLLECTION("scriptcollections"),
    MESSAGE_MAPPING("messagemappings"),
    FUNCTION_LIBRARIES("functionlibraries"),
    REST_API("restapis"),
    SOAP_API("soapapis");

    private final String workspaceName;

    CpiArtifactType(String workspaceName) {
        this.workspaceName = workspaceName;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    /** The kind for a tracked object type name such as CPI_IFLOW or VALUE_MAPPING. */
    public static CpiArtifactType fromTrackedObjectType(String trackedObjectType) {
        String name = trackedObjectType.toUpperCase();
        for (CpiArtifactType type : values()) {
            if (name.endsWith(type.name()) || name.replace("_", "").endsWith(type.name().replace("_", ""))) {
                return type;
            }
        }
        if (name.contains("FLOW")) {
            return IFLOW;
        }
        throw new IllegalArgumentException("No CPI artifact type for " + trackedObjectType);
    }
}
