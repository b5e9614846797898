/*
 * Folder record that hands the shared object data to ProObject and keeps its parent reference and
 * its folder name.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A folder of the Integration Directory, named by its folder name; folderRef points to its parent.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class IntegrationDirectoryFolder extends ProObject {

    private String folderRef;
    private String folderName;

    public IntegrationDirectoryFolder(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changeBy,
                                      String readObjectParameters, Set<String> linkedObjects,
                                      String folderRef, String folderName) {
        super(id, versionId, objectType, lastChangeDate, changeBy, readObjectParameters, linkedObjects);
        this.folderRef = folderRef;
        this.folderName = folderName;
    }

    /**
     * The name is the folder name alone, without folderRef, so two folders of the same name under
     * different parents get equal names. A null folder name gives a null name.
     */
    @Override
    public String getName() {
        return folderName;
    }
}
