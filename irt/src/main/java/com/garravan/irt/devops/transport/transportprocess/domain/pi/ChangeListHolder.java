/*
 * Carries a change list's ID, name and description between transport steps. One factory fills only
 * the name and description for a change list that has not been created yet. The other copies all
 * three from an existing change list ID.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.pi;

import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Collections;

@Setter
@Getter
public class ChangeListHolder implements Serializable {

    private ChangeListID changeListID;
    private String changeListName;
    private String changelistDescription;

    /**
     * True only for holders built from a change list ID or given one through the setter;
     * create(name, description) leaves the ID null.
     */
    public boolean hasChangelist() {
        return changeListID != null;
    }

    public static ChangeListHolder create(String name, String description) {
        ChangeListHolder changeListHolder = new ChangeListHolder();
        changeListHolder.setChangeListName(name);
        changeListHolder.setChangelistDescription(description);
        return changeListHolder;
    }

    public static ChangeListHolder create(ChangeListID changeListID) {
        ChangeListHolder changeListHolder = new ChangeListHolder();
        changeListHolder.setChangeListID(changeListID);
        // The ID must not be null, because its name and description are read straight away.
        changeListHolder.setChangeListName(changeListID.getName());
        // The single description is wrapped in a one-element list because the utility takes a list
        // of directory descriptions.
        changeListHolder.setChangelistDescription(IntegrationDirectoryUtils.convertProDirectoryObjectDescriptionToString(Collections.singletonList(changeListID.getDescription())));
        return changeListHolder;
    }
}
