/*
 * Carries what is needed to restore one artifact: its name, its package's technical and displayed
 * names, and its tracked object type.
 */
package com.garravan.irt.common.dto.restoring;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Builder
@ToString
@Setter
@Getter
public class ArtifactForRestoringDto implements Serializable {

    private String artifactName;
    private String packageTechnicalName;
    private String packageDisplayedName;
    private TrackedObjectType objectType;

}
