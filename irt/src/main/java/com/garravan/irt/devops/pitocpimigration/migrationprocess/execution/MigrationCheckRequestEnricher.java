/*
 * Fills a migration check request with stored migration settings before the check runs. Resource
 * lists are copied over outright. The request's options are then merged with the stored ones, and
 * the first iFlow's options are defaulted. Finally, the requested and stored profile types decide
 * whether per-interface iFlow data is cleared or the inbound iFlow list is carried over. The
 * stored options and the first iFlow migration data must both be non-null, since both are
 * dereferenced on every path.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationSettings;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import org.apache.commons.collections4.CollectionUtils;

class MigrationCheckRequestEnricher {

    public static void enrichMigration(
            MigrationCheckRequest migrationCheckRequest,
            MigrationSettings migrationSettings
    ) {
        migrationCheckRequest.setXsltKeysWithFilePath(migrationSettings.getXsltKeyWithFilePaths());
        migrationCheckRequest.setReceiverSettingsList(migrationSettings.getReceiverSettingsList());
        migrationCheckRequest.setCpiResources(migrationSettings.getCpiResources());
        MigrationOptions migrationCheckRequestMigrationOptions = migrationCheckRequest.getMigrationOptions();


        MigrationOptions storedMigrationOptions = migrationSettings.getMigrationOptions();

        // A request with no options, or with no profile, takes the stored options object
        // wholesale; the local variable then points at it too, so the profile comparison below
        // sees equal types.
        if (migrationCheckRequestMigrationOptions == null || migrationCheckRequestMigrationOptions.getProfileType() == null) {
            migrationCheckRequestMigrationOptions = storedMigrationOptions;
            migrationCheckRequest.setMigrationOptions(storedMigrationOptions);
        } else {
            // Otherwise only unset (null) sender and point-to-point fields are filled, request
            // values win, and the requested profile and retry settings stay. Example: request
            // {LOCAL_PROCESSES, sender null} with stored {PIPELINE_ALL, sender S} gives
            // {LOCAL_PROCESSES, sender S}.
            if (migrationCheckRequestMigrationOptions.getSenderName() == null && storedMigrationOptions.getSenderName() != null) {
                migrationCheckRequestMigrationOptions.setSenderName(storedMigrationOptions.getSenderName());
            }
            if (migrationCheckRequestMigrationOptions.getSenderInterface() == null && storedMigrationOptions.getSenderInterface() != null) {
                migrationCheckRequestMigrationOptions.setSenderInterface(storedMigrationOptions.getSenderInterface());
            }
            if (migrationCheckRequestMigrationOptions.getP2pScenario() == null && storedMigrationOptions.getP2pScenario() != null) {
                migrationCheckRequestMigrationOptions.setP2pScenario(storedMigrationOptions.getP2pScenario());
            }
        }

        if (migrationCheckRequest.getFirstIflowMigrationData().getMigrationOptions() == null
                || migrationCheckRequest.getFirstIflowMigrationData().getMigrationOptions().getProfileType() == null) {
            migrationCheckRequest.getFirstIflowMigrationData().setMigrationOptions(storedMigrationOptions);
        }

        ProfileType migrationCheckRequestProfileType = migrationCheckRequestMigrationOptions.getProfileType();
        ProfileType storedMigrationOptionsProfileType = storedMigrationOptions.getProfileType();

        // When the stored profile is PIPELINE_ALL but the request asks for another, the iFlow data
        // on each interface is cleared; the example above takes this branch. isNotEmpty treats a
        // null list as empty, but each receiver's interface list must be non-null.
        if (
                !ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
                        && ProfileType.PIPELINE_ALL.equals(storedMigrationOptionsProfileType)
                        && CollectionUtils.isNotEmpty(migrationCheckRequest.getReceiverSettingsList())
        ) {
            for (ReceiverSettings receiverSettings : migrationCheckRequest.getReceiverSettingsList()) {
                for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                    interfaceSettings.setIflowMigrationData(null);
                }
            }
        }
        // The stored inbound iFlow list is copied only when both sides use PIPELINE_ALL; a null
        // stored list leaves the request's own list as it was.
        if (
                ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
                        && ProfileType.PIPELINE_ALL.equals(storedMigrationOptionsProfileType)
                        && migrationSettings.getInboundIflowMigrationDataList() != null
        ) {
            migrationCheckRequest.setInboundIflowMigrationDataList(migrationSettings.getInboundIflowMigrationDataList());
        }
    }

}
