/*
 * Groups a list of users, a single current user and a list of authorized users. Lombok generates
 * getters, setters, toString, and no-arg and all-args constructors, whose parameters follow field
 * order.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
public class GetUsersResponse {

    private List<User> users;
    private User currentUser;
    private List<AuthorizedUser> authorizedUsers;
}
