package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An object of the Enterprise Services Repository, kept per software component version: swcId is
 * the version's guid. Its name is name|namespace, then any further key parts (such as the message
 * name of an external definition), then the software component caption.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ESRepositoryObject extends ProObject {

    private String objectName;
    private String nameSpace;
    private String swcName;
    private String swcVersionId;

    /**
     * Key parts after name and namespace; null or empty for most types.
     */
    private List<String> additionalKeyParts;

    /**
     * Repository objects this object refers to that are to be synchronized with it.
     */
    private Set<ESRepositoryObject> linkedObjectsToSynchronize;

    public ESRepositoryObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                              String readObjectParameters, Set<String> linkedObjects,
                              String objectName, String nameSpace, String swcName, String swcVersionId,
                              List<String> additionalKeyParts, Set<ESRepositoryObject> linkedObjectsToSynchronize) {
        super(id, versionId, swcVersionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.objectName = objectName;
        this.nameSpace = nameSpace;
        this.swcName = swcName;
        this.swcVersionId = swcVersionId;
        this.additionalKeyParts = additionalKeyParts;
        this.linkedObjectsToSynchronize = linkedObjectsToSynchronize;
    }

    @Override
    public String getName() {
        List<String> nameParts = new ArrayList<>();
        nameParts.add(objectName);
        nameParts.add(nameSpace);
        if (additionalKeyParts != null) {
            nameParts.addAll(additionalKeyParts);
        }
        nameParts.add(swcName);
        return buildName(nameParts.toArray(new String[0]));
    }

    @Override
    public String getSWCVersionId() {
        return swcVersionId;
    }

    @Override
    public String getSWCName() {
        return swcName;
    }

    /**
     * Never null: an object built without such links returns a new empty set.
     */
    @Override
    public Set<ESRepositoryObject> getLinkedObjectsToSynchronize() {
        return linkedObjectsToSynchronize != null ? linkedObjectsToSynchronize : new HashSet<>();
    }
}
