/*
 * Holds one flag, updateOwnEmail, with Lombok-generated accessors and toString.
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateUserResponse {

    private boolean updateOwnEmail;
}
