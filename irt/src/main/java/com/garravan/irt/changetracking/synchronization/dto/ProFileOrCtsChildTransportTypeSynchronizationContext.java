/*
 * Synchronization context for file transport and CTS child transport types that also holds a list
 * of open change lists.
 */
package com.garravan.irt.changetracking.synchronization.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.sap.aii.ib.core.clmgmt.ChangeListData;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Setter
public class ProFileOrCtsChildTransportTypeSynchronizationContext
    extends ObjectTypeSynchronizationContext {

    private List<ChangeListData> openChangeLists;

    public ProFileOrCtsChildTransportTypeSynchronizationContext(
        TrackedObjectType objectType,
        Agent agent,
        boolean forciblyProcessNotUpdatedObjects
    ) {
        // The single flag given here becomes the base class's payload-dependent initialization
        // flag.
        super(objectType, agent, forciblyProcessNotUpdatedObjects);
        // Exactly these four transport types are accepted, and the set must be filled before the
        // validation call that checks against it.
        this.getRelatedTypes().addAll(
            Arrays.asList(
                TrackedObjectType.ID_FILE_TRANSPORT,
                TrackedObjectType.ESR_FILE_TRANSPORT,
                TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
                TrackedObjectType.ESR_CTS_CHILD_TRANSPORT
            )
        );
        this.validateObjectType();
    }

    /**
     * Created on first access, so callers can add to the returned list and get the same list back;
     * a null set through the setter gives a fresh empty list on the next call.
     */
    public List<ChangeListData> getOpenChangeLists() {
        if (openChangeLists == null) {
            openChangeLists = new ArrayList<>();
        }
        return openChangeLists;
    }

}
