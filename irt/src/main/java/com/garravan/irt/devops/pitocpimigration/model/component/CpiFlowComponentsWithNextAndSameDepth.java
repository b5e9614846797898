/*
 * Holds two lists of flow components, one for the next depth and one for the same depth. Both
 * start empty or as copies of the given lists, and the getters hand out the held lists themselves.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import java.util.ArrayList;
import java.util.List;

public class CpiFlowComponentsWithNextAndSameDepth {

    private List<CPIFlowComponent> cpiFlowComponentsWithNextDepth;
    private List<CPIFlowComponent> cpiFlowComponentsWithSameDepth;

    public CpiFlowComponentsWithNextAndSameDepth(List<CPIFlowComponent> cpiFlowComponentsWithNextDepth,
        List<CPIFlowComponent> cpiFlowComponentsWithSameDepth) {
        // The given lists are copied, so later changes to the caller's lists do not reach this
        // holder. A null argument makes the ArrayList constructor throw NullPointerException.
        this.cpiFlowComponentsWithNextDepth = new ArrayList<>(cpiFlowComponentsWithNextDepth);
        this.cpiFlowComponentsWithSameDepth = new ArrayList<>(cpiFlowComponentsWithSameDepth);
    }

    public CpiFlowComponentsWithNextAndSameDepth() {
        this.cpiFlowComponentsWithNextDepth = new ArrayList<>();
        this.cpiFlowComponentsWithSameDepth = new ArrayList<>();
    }

    /**
     * Callers get the held list itself, so adding to it changes this object.
     */
    public List<CPIFlowComponent> getCpiFlowComponentsWithNextDepth() {
        return cpiFlowComponentsWithNextDepth;
    }

    public List<CPIFlowComponent> getCpiFlowComponentsWithSameDepth() {
        return cpiFlowComponentsWithSameDepth;
    }
}
