package com.garravan.diff.core.comparator;

import com.garravan.diff.core.enumeration.DiffType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The comparison of one node (element, JSON value, EDI segment) of the old payload with the node
 * it was matched with in the new payload. diffType says how the node's own content differs: NONE,
 * CHANGED, or DELETED / CREATED when the node has no counterpart. Children hold the comparisons
 * of the nodes below it.
 */
@Getter
public class NodeDiff<T> {

    private final T oldNode;
    private final T newNode;
    /**
     * Position of the node among its siblings in the old (new) payload, -1 without such a node.
     */
    private final int oldIndex;
    private final int newIndex;
    private final int diffId;
    @Setter
    private DiffType diffType;
    /**
     * The nodes differ in kind (e.g. a JSON object against an array), so the whole of both is
     * shown as one change instead of comparing what is below them.
     */
    @Setter
    private boolean replaced;
    private final List<NodeDiff<T>> children = new ArrayList<>();

    public NodeDiff(T oldNode, T newNode, int oldIndex, int newIndex, DiffType diffType, int diffId) {
        this.oldNode = oldNode;
        this.newNode = newNode;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
        this.diffType = diffType;
        this.diffId = diffId;
    }

    public boolean hasDifferences() {
        if (diffType != DiffType.NONE) {
            return true;
        }
        for (NodeDiff<T> child : children) {
            if (child.hasDifferences()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The children that have a node in the old payload, in the old payload's order.
     */
    public List<NodeDiff<T>> getOldChildren() {
        return children.stream()
            .filter(child -> child.getOldNode() != null)
            .sorted(Comparator.comparingInt(NodeDiff::getOldIndex))
            .collect(Collectors.toList());
    }

    /**
     * The children that have a node in the new payload, in the new payload's order.
     */
    public List<NodeDiff<T>> getNewChildren() {
        return children.stream()
            .filter(child -> child.getNewNode() != null)
            .sorted(Comparator.comparingInt(NodeDiff::getNewIndex))
            .collect(Collectors.toList());
    }

    public String getOldGroupId() {
        return diffId + "-old";
    }

    public String getNewGroupId() {
        return diffId + "-new";
    }
}
