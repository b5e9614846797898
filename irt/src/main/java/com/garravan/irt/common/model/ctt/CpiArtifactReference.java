package com.garravan.irt.common.model.ctt;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A reference of an iFlow to an artifact of another package (script collection, message mapping,
 * function libraries): the reference type, the artifact's name and bundle symbolic name, and its
 * package.
 */
@Data
@NoArgsConstructor
public class CpiArtifactReference implements Serializable {

    private String type;

    private String name;

    private String bundleSymbolicName;

    private String packageTechnicalName;
}
