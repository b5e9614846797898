// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

/**
 * Design-time artifact kinds, with the names the workspace API and the irt tracked objects use for them.
 */
public enum CpiArtifactType {
    IFLOW("iflows", "IFlow", "CPI_IFLOW"),
    VALUE_MAPPING("valuemappings", "ValueMapping", "VALUE_MAPPING"),
    SCRIPT_COLLECTION("scriptcollections", "ScriptCollection", "SCRIPT_COLLECTION"),
    MESSAGE_MAPPING("messagemappings", "MessageMapping", "CPI_MESSAGE_MAPPING"),
    FUNCTION_LIBRARIES("functionlibraries", "FunctionLibraries", "CPI_FUNCTION_LIBRARIES"),
    REST_API("restapis", "RestAPIProvider", "REST_API"),
    SOAP_API("soapapis", "SOAPAPIProvider", "SOAP_API");

    private final String workspaceName;
    private final String workspaceType;
    private final String trackedObjectType;

    CpiArtifactType(String workspaceName, String workspaceType, String trackedObjectType) {
        this.workspaceName = workspaceName;
        this.workspaceType = workspaceType;
        this.trackedObjectType = trackedObjectType;
    }

    /** Name of the irt tracked object type of such artifacts (CPI_IFLOW, VALUE_MAPPING ...). */
    public String getTrackedObjectType() {
        return trackedObjectType;
    }

    /** The kind for a type as the workspace API lists it, or null. */
    public static CpiArtifactType fromWorkspaceType(String workspaceType) {
        for (CpiArtifactType type : values()) {
            if (type.workspaceType.equalsIgnoreCase(workspaceType)) {
                return type;
            }
        }
        return null;
    }

    /** The type as the workspace API lists it for an artifact. */
    public String getWorkspaceType() {
        return workspaceType;
    }

    public String getWorkspaceName() {
        return workspaceName;
    }

    /** The kind for a tracked object type name such as CPI_IFLOW or VALUE_MAPPING. */
    public static CpiArtifactType fromTrackedObjectType(String trackedObjectType) {
        for (CpiArtifactType type : values()) {
            if (type.trackedObjectType.equals(trackedObjectType)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No CPI artifact type for " + trackedObjectType);
    }
}
