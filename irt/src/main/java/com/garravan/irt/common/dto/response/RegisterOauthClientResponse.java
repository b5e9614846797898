package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Id and secret of a newly registered OAuth client. The plain secret exists only in this response.
 */
@Getter
@Setter
@ToString
public class RegisterOauthClientResponse {

    private String clientId;

    @ToString.Exclude
    private String clientSecret;
}
