/*
 * Serializable request naming a tracked object by id, with an Action choosing to add or reset its
 * policies, or to remove them.
 */
package com.garravan.irt.common.dto.apiproxy;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Getter
@Setter
@ToString
public class UpdateGarravanPoliciesRequest implements Serializable {

    private String trackedObjectId;

    private Action action;

    public enum Action {
        ADD_OR_RESET, REMOVE
    }

}
