/*
 * Holds the settings collected for one sender endpoint of an integration flow: names, address,
 * credential, start event, authentication type and link flags. Lombok generates the accessors,
 * equality and the no-argument constructor.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class SenderMetadata extends CpiEndpointMetadata implements Serializable {

    private String iFlowTechnicalName;
    private String initialComponentType;
    private String componentType;
    private String name;
    private String url;
    private String credentialName;
    private String system;
    private String startEventId;
    private String senderAuthType;
    private List<String> idsRelatedToThisProcess;
    private boolean hasLinkToAnotherProcessInTheIFlow;
    private boolean linkedByAnotherProcessInTheIFlow;
    private boolean csrfProtected;

    /**
     * Replaces the generated getter so callers never get null. The list is created on first read
     * and that same instance is returned afterwards, so adding to it changes this object.
     */
    public List<String> getIdsRelatedToThisProcess() {
        if (idsRelatedToThisProcess == null) {
            idsRelatedToThisProcess = new ArrayList<>();
        }
        return idsRelatedToThisProcess;
    }

    /**
     * Kept out of JSON output. It is true only for the exact, case-sensitive value
     * ClientCertificate, and false when the type is null.
     */
    @JsonIgnore
    public boolean isClientCertificateAuthType() {
        return "ClientCertificate".equals(senderAuthType);
    }
}
