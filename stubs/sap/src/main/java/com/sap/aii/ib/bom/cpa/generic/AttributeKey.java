// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.cpa.generic;

import java.util.Objects;

/** Name and namespace of a generic attribute of a directory object. */
public final class AttributeKey {

    private final String name;
    private final String namespace;

    public AttributeKey(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AttributeKey)) {
            return false;
        }
        AttributeKey key = (AttributeKey) other;
        return Objects.equals(name, key.name) && Objects.equals(namespace, key.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return "{" + namespace + "}" + name;
    }
}
