// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.bom.gen;

import com.sap.guid.IGUID;

import java.util.Arrays;
import java.util.Objects;

/**
 * Key of a PI/PO object: its type and key elements (e.g. name and namespace), plus its object id.
 * Two keys are equal when type and key elements are.
 */
public final class XiKey {

    private final XiTypeId typeId;
    private final String[] keyElements;
    private final IGUID objectId;

    public XiKey(XiTypeId typeId, String[] keyElements, IGUID objectId) {
        this.typeId = typeId;
        this.keyElements = keyElements == null ? new String[0] : keyElements.clone();
        this.objectId = objectId;
    }

    public String[] getKeyElements() {
        return keyElements.clone();
    }

    public IGUID getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof XiKey)) {
            return false;
        }
        XiKey key = (XiKey) other;
        return Objects.equals(typeId, key.typeId) && Arrays.equals(keyElements, key.keyElements);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(typeId) + Arrays.hashCode(keyElements);
    }

    /** Type and key elements, e.g. {@code Channel|party|service|CC_NAME}. */
    @Override
    public String toString() {
        return typeId + "|" + String.join("|", keyElements);
    }
}
