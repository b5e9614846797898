/*
 * Identifies one integration flow by its technical and displayed names, with Lombok-generated
 * accessors and constructors.
 */
package com.garravan.irt.common.model.ctt;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CpiIFlowMetaData implements Serializable {
    private String iflowTechnicalName;
    private String iflowDisplayedName;
}
