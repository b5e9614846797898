/*
 * Groups four lists of users, for landscape roles and email notification; Lombok generates getters
 * but no setters.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.UserShortInfo;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;

@Getter
@AllArgsConstructor
public class UsersWhoCanBeAddedToLandscapeResponse {

    /**
     * All four fields share one type, so the constructor's positional arguments must follow this
     * declaration order.
     */
    private List<UserShortInfo> transportReviewers;

    private List<UserShortInfo> transportExecutors;

    private List<UserShortInfo> landscapeDevelopers;

    private List<UserShortInfo> usersForEmailNotification;

}
