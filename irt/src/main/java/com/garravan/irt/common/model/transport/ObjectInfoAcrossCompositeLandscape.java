/*
 * Serializable value locating an object within a landscape by ids and names; it can be built with
 * Lombok's builder or either constructor.
 */
package com.garravan.irt.common.model.transport;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ObjectInfoAcrossCompositeLandscape implements Serializable {

    private String landscapeId;
    private String landscapeName;
    private String objectName;
    private String objectGroupId;

}
