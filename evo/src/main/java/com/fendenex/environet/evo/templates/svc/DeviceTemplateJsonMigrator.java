package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base for versioned template migrations; the helpers take dot-separated paths and only mutate
 * ObjectNodes in place.
 */
public abstract class DeviceTemplateJsonMigrator {
    /**
     * Migrates the given JsonNode representing a Device Template to the implementers supported version
     *
     * @param deviceNode the JsonNode representing a Device Template
     * @return the JsonNode
     */
    abstract JsonNode migrateJson(JsonNode deviceNode);

    /**
     * Whether the given JsonNode is not null and not an instance of a MissingNode
     *
     * @param node the node to check
     * @return whether node is not null and not an instance of a MissingNode
     */
    boolean has(JsonNode node) {
        return node != null && !node.isMissingNode();
    }

    /**
     * Whether the given JsonNode is not null, not a MissingNode, and is an array
     *
     * @param node the node to check
     * @return whether the given node is not null, not a MissingNode and is an array
     */
    boolean isArray(JsonNode node) {
        return has(node) && node.isArray();
    }

    /**
     * Whether the given JsonNode is not null, not a MissingNode, and is a TextNode
     *
     * @param node the node to check
     * @return whether the given node is not null, not a MissingNode and is a TextNode
     */
    boolean isText(JsonNode node) {
        return has(node) && node.isTextual();
    }

    /**
     * Retrieves the Node at the specified path. This progressively looks up the direct child for each dot separated part
     * of the path, starting from the result of the previous part, and stops at the first MissingNode encountered.
     *
     * @param fullPath     the path to find
     * @param startingNode the node to start searching at
     * @return the node at the path, a MissingNode where a MissingNode would in jackson.
     */
    JsonNode findPath(String fullPath, JsonNode startingNode) {
        // Paths are split on literal dots, so a field name that itself contains a dot cannot be
        // addressed.
        String[] parts = fullPath.split("\\.");
        for (String field : parts) {
            // Only direct children are matched, so "a.b" resolves to the "b" directly under "a".
            startingNode = startingNode.path(field);
            if (startingNode.isMissingNode()) {
                break;
            }
        }

        return startingNode;
    }

    /**
     * Move a JsonNode from one path to another
     *
     * @param oldPath      the old path to find the node
     * @param newPath      the new path to move the old node to
     * @param startingNode the node at which to start the search
     * @throws RuntimeException thrown when the starting node is not an ObjectNode
     */
    void moveNode(String oldPath, String newPath, JsonNode startingNode) {
        // Checked before any removal so a non-object start fails without touching the tree.
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided node was not an ObjectNode");
        }

        JsonNode removedNode = removeNodeAtPath(oldPath, startingNode);
        // Only a present node is re-set; a missing old path leaves the new path untouched rather
        // than writing null.
        if (has(removedNode)) {
            // If newPath lies under the emptied branch, that branch was already pruned by the
            // removal and gets recreated here.
            setNodeAtPath(newPath, removedNode, startingNode);
        }
    }

    /**
     * Overwrites or sets the JsonNode at the given path with the given JsonNode valueNode
     *
     * @param fullPath     the path to place the valueNode at
     * @param valueNode    the node to get placed on the object at the given path
     * @param startingNode the node to start at
     * @throws RuntimeException thrown when the starting node is not an ObjectNode
     */
    void setNodeAtPath(String fullPath, JsonNode valueNode, JsonNode startingNode) {
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }
        String[] parts = fullPath.split("\\.");

        ObjectNode currentNode = (ObjectNode) startingNode;
        // progress through each part of the path, and traverse down to that part; with the exception of the last part,
        // since that is where we are actually placing the nodes
        for (int i = 0; i < parts.length; i++) {
            String field = parts[i];
            boolean lastField = i == parts.length - 1; // is this the last field of the path

            // we've found the place to put the node
            if (lastField) {
                currentNode.set(field, valueNode); // set the valueNode at this point on the tree
            } else {
                // Only an existing direct child is reused as the parent.
                JsonNode childNode = currentNode.path(field);
                // the child node was missing, create a new node
                if (childNode.isMissingNode()) {
                    // Missing intermediate objects are created, e.g. "snmpConfig.trapsEnabled" on
                    // {} yields {"snmpConfig":{"trapsEnabled":...}}.
                    childNode = JsonNodeFactory.instance.objectNode();
                    currentNode.set(field, childNode);
                }
                // make sure the node is an object node so we can continue walking the path
                if (!(childNode instanceof ObjectNode)) {
                    // An existing non-object parent, such as a text value, is not overwritten; the
                    // walk aborts instead.
                    throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                }
                currentNode = (ObjectNode) childNode;
            }
        }
    }

    /**
     * Removes a node from the given starting node at the given path, and will also clean up any empty ObjectNodes referenced
     * by this node. For example:
     * <pre>
     * starting node:
     * {
     *  "a": {
     *     "str": "yo",
     *     "obj": {
     *         "key":"value"
     *     }
     *   }
     * }
     *
     * path: a.obj.key
     *
     * final node:
     * {
     *  "a": {
     *     "str": "yo"
     *  }
     * }
     * </pre>
     * <p>
     * This only works for an ObjectNode. If a part of the path before the last one is missing, nothing is removed;
     * if it is present but not an ObjectNode, a RuntimeException is thrown.
     *
     * @param fullPath     the path at which the node to remove exists
     * @param startingNode the node to start at
     * @return the removed node, or null if no node was removed
     * @throws RuntimeException thrown when the starting node or a node along the path is not an ObjectNode
     */
    JsonNode removeNodeAtPath(String fullPath, JsonNode startingNode) {
        JsonNode removedNode = null;
        if (!(startingNode instanceof ObjectNode)) {
            throw new RuntimeException("Provided starting node was not an ObjectNode");
        }
        String[] parts = fullPath.split("\\.");

        // Collection to collect all the object nodes we travel down through
        List<ObjectNode> visitedNodes = new ArrayList<>();
        // The start node is index 0, so visitedNodes[i] is the parent of parts[i] before reversal.
        visitedNodes.add((ObjectNode) startingNode);

        ObjectNode currentNode = (ObjectNode) startingNode;
        // progress through each part of the path, and traverse down to that part; with the exception of the last part
        for (int i = 0; i < parts.length; i++) {
            String field = parts[i];
            boolean lastField = i == parts.length - 1;
            JsonNode childNode = currentNode.path(field);
            // we've found the end of the path, remove the node and remember it
            if (lastField) {
                if (!childNode.isMissingNode()) {
                    removedNode = childNode;
                    currentNode.remove(field);
                }
            } else {
                // the child node is missing, we can't walk the path
                if (childNode.isMissingNode()) {
                    // A missing intermediate part means nothing is removed and null is returned,
                    // though the pruning pass below still runs.
                    break;
                }
                // the child node isn't an object node, so we can't continue
                if (!(childNode instanceof ObjectNode)) {
                    throw new RuntimeException("Node at field: '" + field + "' was not an ObjectNode");
                }
                // remember the visited node
                visitedNodes.add((ObjectNode) childNode);
                // set the current node so we can keep walking
                currentNode = (ObjectNode) childNode;
            }
        }

        // now we remove the paths of no longer existing paths. The visited nodes will be the parent "paths" of
        // each field. So when we reverse the collection of visited nodes, each node will contain the field to remove
        // on the next iteration.
        Collections.reverse(visitedNodes);
        // Arrays.asList is a view over parts, so the reverse below also reorders the array; parts
        // is not read again after this.
        List<String> visitedFields = Arrays.asList(parts).subList(0, visitedNodes.size());
        Collections.reverse(visitedFields);

        // mark if we should remove the node on the next iteration
        boolean removeNext = false;
        // loop through each node
        for (int i = 0; i < visitedNodes.size(); i++) {
            ObjectNode node = visitedNodes.get(i);
            // visitedFields is limited to the walked parts, so after an early break both lists
            // have the same size and pairing by index still matches.
            String field = visitedFields.get(i);
            // we are marked to remove the field, do so
            if (removeNext) {
                node.remove(field);
                removeNext = false;
            }
            // the node is now empty, mark it to be removed on the next iteration
            if (node.size() == 0) {
                // An empty node is removed from its parent on the next iteration, which may empty
                // the parent in turn and cascade upward; the starting node itself is never
                // removed.
                removeNext = true;
            }
        }

        return removedNode;
    }
}
