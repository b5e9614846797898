/*
 * Carries an iFlow's BPMN bytes and metainfo text; the metainfo defaults to empty.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class IFlowModelFiles {
    private byte[] bpmnModel;
    private String metainfoContent = "";
}
