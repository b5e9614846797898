/*
 * Base for requests that carry a credential, adding an optional description. It declares
 * encryption of that credential and read access to it.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(value = UserCredentialsRequestDto.class),
    @JsonSubTypes.Type(value = SecureParameterRequestDto.class),
    @JsonSubTypes.Type(value = OAuth2ClientCredentialsRequestDto.class)
})
public abstract class SecurityContentSubmissionRequestDto extends SecurityContentRequestDto {

    private String description;

    public abstract void encryptCredentials();

    public abstract String getCredential();
}
