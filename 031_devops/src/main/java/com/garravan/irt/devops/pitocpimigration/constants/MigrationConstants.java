/*
 * Shared strings for the PI to CPI migration: error messages shown when the templates folder is
 * missing, the default templates location and its public clone source, the script collection name,
 * and the display names given to generated content modifiers and the exception handler process id.
 */
package com.garravan.irt.devops.pitocpimigration.constants;

public final class MigrationConstants {

    /**
     * Markup text with HTML anchors, built by plain concatenation, so any separating spaces or
     * newlines must sit inside the literals themselves.
     */
    public static final String DEFAULT_TEMPLATES_DIRECTORY_MISSING_ERROR = "Couldn't find a folder with PI to CPI migration templates by path: 'PItoCPIMigrationTemplates/main'." +
        "Press the button 'Init default folder' below to clone templates from public \n" +
        " <a href='https://git.example/acme/PItoCPIMigrationTemplates' target=\"_blank\">Acme git repository</a>." +
        " If you need custom setup, prepare folder manually and configure it in the tool using bootstrap property `irt.config.pi-to-cpi-migration-templates`." +
        "See more information here \n" +
        ": <a href='https://docs.acme.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";

    /**
     * Format template whose single %s takes the configured templates path, so callers must pass it
     * through String.format with one argument.
     */
    public static final String CONFIGURED_TEMPLATES_DIRECTORY_MISSING_ERROR = "Couldn't find a folder with PI to CPI migration templates by path: %s." +
        "Prepare folder manually and load templates there.\n" +
        "See more information here: <a href='https://docs.acme.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";

    public static final String DEFAULT_TEMPLATES_DIRECTORY_PATH = "PItoCPIMigrationTemplates";
    /**
     * The main folder is nested under the default templates path, so the two constants must change
     * together.
     */
    public static final String DEFAULT_TEMPLATES_MAIN_DIRECTORY = "PItoCPIMigrationTemplates/main";
    /**
     * Git source used to clone the default templates when that folder is absent.
     */
    public static final String PUBLIC_TEMPLATES_REPOSITORY = "https://git.example/acme/PItoCPIMigrationTemplates.git";

    public static final String DEFAULT_TEMPLATES_DIRECTORY_DOWNLOADED = "Default templates directory downloaded";

    public static final String MIGRATION_SCRIPT_COLLECTION_NAME = "GarravanMigration";

    /**
     * The name strings below label generated flow steps, so renaming one changes the names that
     * appear in the produced iflows.
     */
    public static final String ADD_SAP_SENDER_CONTENT_MODIFIER = "Add SAP_Sender";
    public static final String ADD_SAP_RECEIVER_CONTENT_MODIFIER = "Add SAP_Receiver";
    public static final String SET_SAP_MESSAGE_ID_CONTENT_MODIFIER = "Set SapMessageID";
    public static final String EXTENDED_RECEIVER_DETERMINATION_CONTENT_MODIFIER = "Extended Receiver Determination";
    public static final String EXCEPTION_HANDLER_PROCESS_ID = "Process_ExceptionHandler";

    /**
     * Private constructor blocks instantiation, since the class only holds constants.
     */
    private MigrationConstants() {
    }

}
