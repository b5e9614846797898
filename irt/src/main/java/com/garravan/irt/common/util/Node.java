/*
 * Graph vertex that holds the ids of its following and preceding nodes, a visited flag, a start
 * marker, a plain order number and a list-based hierarchical order number. Lombok generates
 * accessors and both constructors. The no-arg constructor leaves empty collections, zero and
 * false. The all-args constructor takes whatever is passed, including null.
 */
package com.garravan.irt.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Node {
    String nodeId;
    Set<String> relatedNextNodeIds = new HashSet<>();
    Set<String> relatedPreviousNodeIds = new HashSet<>();
    int orderNumber = 0;
    boolean isVisited = false;
    boolean isStartElement = false;
    List<Integer> complexOrderNumber = new ArrayList<>();

    /**
     * Joins the parts with dots, so [2, 1, 3] becomes "2.1.3". A null or empty list gives "".
     */
    public String getStringComplexOrderNumber() {
        StringBuilder stringComplexOrderNumberBuilder = new StringBuilder();
        if (complexOrderNumber == null || complexOrderNumber.size() == 0) {
            return stringComplexOrderNumberBuilder.toString();
        }

        stringComplexOrderNumberBuilder.append(complexOrderNumber.get(0));
        for (int ind = 1; ind < complexOrderNumber.size(); ind++) {
            stringComplexOrderNumberBuilder.append(".").append(complexOrderNumber.get(ind));
        }
        return stringComplexOrderNumberBuilder.toString();
    }
}
