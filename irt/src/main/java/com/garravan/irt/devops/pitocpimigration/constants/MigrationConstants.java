/*
 * Holds shared string constants for the migration tooling. These include the error messages shown
 * when the templates folder is missing, the default templates path and repository, and the script
 * collection name. They also include the fixed names given to generated content modifiers and the
 * id of the exception handler process.
 */
package com.garravan.irt.devops.pitocpimigration.constants;

public final class MigrationConstants {
    /**
     * The message contains HTML anchor markup, so it is meant for a view that renders HTML; the
     * path it quotes matches DEFAULT_TEMPLATES_MAIN_DIRECTORY.
     */
    public static final String DEFAULT_TEMPLATES_DIRECTORY_MISSING_ERROR = "Couldn't find a folder with PI to CPI migration templates by path: 'PItoCPIMigrationTemplates/main'." +
        "Press the button 'Init default folder' below to clone templates from public \n <a href='https://git.vendor.example/templates/PItoCPIMigrationTemplates' target=\"_blank\">Vendor git repository</a>. " +
        "If you need custom setup, prepare folder manually and configure it in the tool using bootstrap property `irt.config.pi-to-cpi-migration-templates`." +
        "See more information here \n: <a href='https://docs.vendor.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";
    /**
     * Holds a single %s placeholder, so the configured folder path must be supplied through
     * String.format before display.
     */
    public static final String CONFIGURED_TEMPLATES_DIRECTORY_MISSING_ERROR = "Couldn't find a folder with PI to CPI migration templates by path: %s." +
        "Prepare folder manually and load templates there.\nSee more information here: <a href='https://docs.vendor.example/help/irt/latest/#pi-to-cpi-migration' target=\"_blank\">pi-to-cpi-migration</a>";
    public static final String DEFAULT_TEMPLATES_DIRECTORY_PATH = "PItoCPIMigrationTemplates";
    /**
     * Derived from the base path, so changing DEFAULT_TEMPLATES_DIRECTORY_PATH moves this too:
     * "PItoCPIMigrationTemplates" becomes "PItoCPIMigrationTemplates/main".
     */
    public static final String DEFAULT_TEMPLATES_MAIN_DIRECTORY = DEFAULT_TEMPLATES_DIRECTORY_PATH + "/main";
    public static final String PUBLIC_TEMPLATES_REPOSITORY = "https://git.vendor.example/templates/PItoCPIMigrationTemplates.git";
    public static final String DEFAULT_TEMPLATES_DIRECTORY_DOWNLOADED = "Default templates directory downloaded";
    /**
     * Used by CPIFlowComponentUtils as the script bundle id of the generated exception handler
     * Groovy script.
     */
    public static final String MIGRATION_SCRIPT_COLLECTION_NAME = "GarravanMigration";
    public static final String ADD_SAP_SENDER_CONTENT_MODIFIER = "Add SAP_Sender";
    public static final String SET_HEADERS_CONTENT_MODIFIER = "Set Headers";
    public static final String SET_SAP_HEADERS_CONTENT_MODIFIER = "Set SAP Headers";
    public static final String ADD_SAP_RECEIVER_CONTENT_MODIFIER = "Add SAP_Receiver";
    public static final String SET_SAP_MESSAGE_ID_CONTENT_MODIFIER = "Set SapMessageID";
    public static final String SET_UNIQUE_ID_CONTENT_MODIFIER = "Set unique ID";
    public static final String EXTENDED_RECEIVER_DETERMINATION_CONTENT_MODIFIER = "Extended Receiver Determination";
    public static final String EXCEPTION_HANDLER_PROCESS_ID = "Process_ExceptionHandler";

    /**
     * The private constructor and the final class keep this a holder of constants that is never
     * instantiated.
     */
    private MigrationConstants() { }
}
