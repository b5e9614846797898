// Stand-in for a class of SAP's PI/PO client jars (com.sap.aii.*), which can't be had here:
// only the members that the irt code calls, written from those calls. No SAP system is reached.
package com.sap.aii.ib.core.clmgmt;

import com.sap.guid.IGUID;

import java.util.Objects;

/** Header of a change list: id, name, owner and state. Equal when the ids are. */
public class ChangeListData {

    private final IGUID changeListID;
    private final String name;
    private final String owner;
    private final EChangeListState changeListState;

    public ChangeListData(IGUID changeListID, String name, String owner, EChangeListState changeListState) {
        this.changeListID = changeListID;
        this.name = name;
        this.owner = owner;
        this.changeListState = changeListState;
    }

    public IGUID getChangeListID() {
        return changeListID;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public EChangeListState getChangeListState() {
        return changeListState;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChangeListData && Objects.equals(changeListID, ((ChangeListData) other).changeListID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(changeListID);
    }

    @Override
    public String toString() {
        return name + " (" + changeListID + ", " + changeListState + ", owner " + owner + ")";
    }
}
