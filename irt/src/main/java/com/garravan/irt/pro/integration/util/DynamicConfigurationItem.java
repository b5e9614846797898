/*
 * Wraps one dynamic configuration entry in a triple whose left, middle and right slots hold its
 * name, namespace and value. Each getter reads one slot back, and no method here changes them.
 */
package com.garravan.irt.pro.integration.util;

import org.apache.commons.lang3.tuple.MutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class DynamicConfigurationItem {

    Triple<String, String, String> dynamicConfigurationItem;

    public DynamicConfigurationItem(String name, String namespace, String value) {
        this.dynamicConfigurationItem = new MutableTriple<>(name, namespace, value);
    }

    public String getName() {
        return dynamicConfigurationItem.getLeft();
    }

    public String getNamespace() {
        return dynamicConfigurationItem.getMiddle();
    }

    public String getValue() {
        return dynamicConfigurationItem.getRight();
    }
}
