/*
 * Mutable request for saving a migration template, with a validate method that checks the required
 * fields before the request is used.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SaveMigrationTemplateRequest {

    private String id;
    private String name;
    private CommunicationChannelDirection direction;
    private AdapterType adapterType;
    private String xsltPayload;

    public void validate() {
        // Name and xsltPayload must be non-blank, and direction and adapterType must be non-null;
        // id is not checked here, so it may be null or blank.
        Validator.requestValidator(true)
                .requireStringIsNotBlank(name, "Name can't be empty")
                .requireObjectIsNotNull(direction, "Direction can't be null")
                .requireObjectIsNotNull(adapterType, "Adapter Type can't be null")
                .requireStringIsNotBlank(xsltPayload, "XSLT Template can't be empty")
                .throwIfAtLeastOneErrorRegistered();
    }

}
