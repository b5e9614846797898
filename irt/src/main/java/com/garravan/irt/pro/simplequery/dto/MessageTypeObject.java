/*
 * Message type record that reuses ESRepositoryObject for its name, software component data and
 * links. It adds only the payload XML namespace, which getXmlNamespace returns.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message type of the Enterprise Services Repository; besides name and namespace it carries the
 * XML namespace of its payload.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageTypeObject extends ESRepositoryObject {

    private String xmlPayloadNamespace;

    /**
     * The payload namespace sits between nameSpace and swcName in this parameter list, but it is
     * left out of the super call, so it takes no part in the built name.
     */
    public MessageTypeObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                             String readObjectParameters, Set<String> linkedObjects,
                             String objectName, String nameSpace, String xmlPayloadNamespace, String swcName, String swcVersionId,
                             List<String> additionalKeyParts, Set<ESRepositoryObject> linkedObjectsToSynchronize) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects, objectName, nameSpace, swcName,
            swcVersionId, additionalKeyParts, linkedObjectsToSynchronize);
        this.xmlPayloadNamespace = xmlPayloadNamespace;
    }

    /**
     * This returns the payload namespace, not the nameSpace field used in the name; the two may
     * differ.
     */
    @Override
    public String getXmlNamespace() {
        return xmlPayloadNamespace;
    }
}
