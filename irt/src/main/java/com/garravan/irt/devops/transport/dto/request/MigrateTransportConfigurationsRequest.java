package com.garravan.irt.devops.transport.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MigrateTransportConfigurationsRequest {

    /**
     * Both flags default to false when absent from the request.
     */
    private boolean fillByStaticValuesFromSourceLandscape;
    private boolean migratePasswordsIfPossible;
    /**
     * May be null if the field is absent; nothing here defaults it to an empty list.
     */
    private List<String> migrationTicketIds;

}
