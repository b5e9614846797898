/*
 * Builds a tree of AdapterFrameworkData entries linked through parent and children references, and
 * flattens any subtree into a list. The setters join nodes one link at a time, so callers must set
 * both sides of each link themselves.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are left out of toString because each child's toString prints its parent. Printing them
 * too would recurse parent to child to parent without end.
 */
@ToString(exclude = "children")
public class AdapterFrameworkDataWrapper {

    private AdapterFrameworkData adapterFrameworkData;
    private AdapterFrameworkDataWrapper parent;
    /**
     * Starts empty so a leaf can be flattened. Flattening iterates this list directly, so it must
     * not be set to null.
     */
    private List<AdapterFrameworkDataWrapper> children = new ArrayList<>();

    /**
     * Depth-first pre-order: this node's entry comes first, then each child's subtree in list
     * order. For example, a root with null data and children A (which has child C) and B yields
     * [A, C, B]. A node with null data adds nothing itself, but its children are still visited.
     */
    public List<AdapterFrameworkData> extractFlatListOfEntriesFromCurrentPosition() {
        List<AdapterFrameworkData> afdList = new ArrayList<>();

        if (adapterFrameworkData != null) {
            afdList.add(adapterFrameworkData);
        }
        for (AdapterFrameworkDataWrapper childAfdWrapper : children) {

            afdList.addAll(childAfdWrapper.extractFlatListOfEntriesFromCurrentPosition());
        }

        return afdList;
    }

    public AdapterFrameworkData getAdapterFrameworkData() {
        return this.adapterFrameworkData;
    }

    public AdapterFrameworkDataWrapper getParent() {
        return this.parent;
    }

    public List<AdapterFrameworkDataWrapper> getChildren() {
        return this.children;
    }

    public void setAdapterFrameworkData(final AdapterFrameworkData adapterFrameworkData) {
        this.adapterFrameworkData = adapterFrameworkData;
    }

    /**
     * Only records the link upward; it does not add this node to the parent's children list.
     */
    public void setParent(final AdapterFrameworkDataWrapper parent) {
        this.parent = parent;
    }

    public void setChildren(final List<AdapterFrameworkDataWrapper> children) {
        this.children = children;
    }
}
