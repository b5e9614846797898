/*
 * Remove variant of the module request, with no fields of its own; its getType() value lets the
 * base class map the module type to a removed operation.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("RemoveProModuleRequest")
public class RemoveProModuleRequest extends AddOrRemoveProModuleRequest {

    @Override
    @JsonIgnore
    public String getType() {
        return REMOVE_PRO_MODULE_REQUEST;
    }

    @Override
    public String toString() {
        return "RemoveProModuleRequest(super=" + super.toString() + ")";
    }
}
