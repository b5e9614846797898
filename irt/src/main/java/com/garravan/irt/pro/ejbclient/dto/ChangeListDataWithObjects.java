package com.garravan.irt.pro.ejbclient.dto;

import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.core.clmgmt.ChangeListData;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A change list of a PI registry together with the references of the objects it holds.
 */
@Getter
@ToString
public class ChangeListDataWithObjects {

    private final ChangeListData changeListData;

    private final List<XiReference> objectRefsInChangelist;

    public ChangeListDataWithObjects(ChangeListData changeListData, List<XiReference> objectRefsInChangelist) {
        this.changeListData = changeListData;
        this.objectRefsInChangelist = objectRefsInChangelist != null ? objectRefsInChangelist : new ArrayList<>();
    }
}
