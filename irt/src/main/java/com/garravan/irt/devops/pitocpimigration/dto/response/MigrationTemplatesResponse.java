/*
 * Returns migration templates together with the migration configuration and the adapter type
 * values, built only through the static of factory, which forwards its arguments to the private
 * constructor; Lombok setters still allow changes afterward.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MigrationTemplatesResponse {

    private List<MigrationTemplate> migrationTemplates;
    private MigrationConfigurationResponse migrationConfiguration;
    /**
     * The array is kept by reference, not copied, so later writes to the caller's array show up
     * here, and the getter hands out that same array.
     */
    private AdapterType[] adapterTypeValues;

    private MigrationTemplatesResponse(
            final List<MigrationTemplate> migrationTemplates,
            final MigrationConfigurationResponse migrationConfiguration,
            final AdapterType[] adapterTypeValues
    ) {
        this.migrationTemplates = migrationTemplates;
        this.migrationConfiguration = migrationConfiguration;
        this.adapterTypeValues = adapterTypeValues;
    }


    public static MigrationTemplatesResponse of(
            final List<MigrationTemplate> migrationTemplates,
            final MigrationConfigurationResponse migrationConfiguration,
            final AdapterType[] adapterTypeValues
    ) {
        return new MigrationTemplatesResponse(migrationTemplates, migrationConfiguration, adapterTypeValues);
    }

}
