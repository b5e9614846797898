/*
 * Add variant of the module request: getType() returns the add constant, which the base class uses
 * to map the module type to an added operation, and two extra flags travel as plain JSON
 * properties.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * This name must equal ADD_PRO_MODULE_REQUEST, because the base class registers the subtype under
 * that constant.
 */
@JsonTypeName("AddProModuleRequest")
public class AddProModuleRequest extends AddOrRemoveProModuleRequest {

    private boolean add3rdStageModule;
    private boolean updateReceiverSideOnly;

    @Override
    @JsonIgnore
    public String getType() {
        return ADD_PRO_MODULE_REQUEST;
    }

    public boolean isAdd3rdStageModule() {
        return this.add3rdStageModule;
    }

    public boolean isUpdateReceiverSideOnly() {
        return this.updateReceiverSideOnly;
    }

    public void setAdd3rdStageModule(final boolean add3rdStageModule) {
        this.add3rdStageModule = add3rdStageModule;
    }

    public void setUpdateReceiverSideOnly(final boolean updateReceiverSideOnly) {
        this.updateReceiverSideOnly = updateReceiverSideOnly;
    }

    @Override
    public String toString() {
        return "AddProModuleRequest(super=" + super.toString() + ", add3rdStageModule=" + this.isAdd3rdStageModule() + ", updateReceiverSideOnly=" + this.isUpdateReceiverSideOnly() + ")";
    }
}
