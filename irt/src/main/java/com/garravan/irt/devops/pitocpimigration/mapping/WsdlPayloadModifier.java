/*
 * Returns a registered shared artifact in place of a WSDL payload when one matches, and otherwise
 * removes every schemaLocation attribute from the WSDL text. withSharedArtifactRegistry must run
 * before adjustWsdlPayload for the lookup to happen; until then the registry is null and only the
 * attribute removal runs.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.nio.charset.StandardCharsets;

import static java.lang.String.format;

public class WsdlPayloadModifier {

    private SharedArtifactRegistry sharedArtifactRegistry;

    /**
     * Used as a format pattern, with "wsdl" as its single argument when matching against the
     * registry.
     */
    private String fullScriptName;

    private String piObjectName;

    public WsdlPayloadModifier withSharedArtifactRegistry(
        SharedArtifactRegistry sharedArtifactRegistry,
        String fullScriptName,
        String piObjectName
    ) {
        this.sharedArtifactRegistry = sharedArtifactRegistry;
        this.fullScriptName = fullScriptName;
        this.piObjectName = piObjectName;
        return this;
    }

    public byte[] adjustWsdlPayload(byte[] wsdlPayload) {
        if (sharedArtifactRegistry != null) {
            byte[] sharedArtifactPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                format(fullScriptName, "wsdl"),
                TrackedObjectType.SCHEMA,
                piObjectName,
                TrackedObjectType.EXTERNAL_DEFINITION
            );
            if (sharedArtifactPayload != null) {
                return sharedArtifactPayload;
            }
        }
        // Decodes as UTF-8 and deletes each schemaLocation="..." attribute, so <xsd:import
        // namespace="n" schemaLocation="a.xsd"/> becomes <xsd:import namespace="n" />.
        String wsdlPayloadString = new String(wsdlPayload, StandardCharsets.UTF_8)
            .replaceAll("schemaLocation=\"[^\"]*\"", "");

        return wsdlPayloadString.getBytes(StandardCharsets.UTF_8);
    }

}
