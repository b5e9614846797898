/*
 * Holds shared string constants: keys of configuration properties that switch optional behaviour
 * on or off, two identifiers for the system user, and a warning text about integration flows that
 * contain a parallel gateway element.
 */
package com.garravan.irt.common.util;

public class CommonConstants {

    public static final String ENABLE_SUCCESSFUL_MESSAGES_IN_BATCH_REPORT_PROPERTY = "enableSuccessfulMsg";

    public static final String XI_SENDER_SCVI_PROPERTY = "xiSenderSCVI";

    public static final String SCHEDULE_TEMPLATE_BY_DEFAULT_PROPERTY = "isScheduleTemplates";

    public static final String USE_BUNDLED_CSV_REPORT_GENERATION_STRATEGY = "useBundledCsvReportGenerationStrategy";

    public static final String TRANSPORT_CREATOR_CAN_APPROVE_OWN_TRANSPORTS = "transportCreatorCanApproveOwnTransports";

    public static final String USE_INDIVIDUAL_LANDSCAPES_BY_DEFAULT = "useIndividualLandscapesByDefault";

    /**
     * The short system user id and the technical id are separate values, so each use has to pick
     * the right one.
     */
    public static final String SYSTEM_USER_ID = "SYSTEM";

    public static final String SYSTEM_USER_TECHNICAL_ID = "systemUser@acme.example";

    public static final String WARNING_ABOUT_PARALLEL_GATEWAY_ELEMENT = "IFlow has a Parallel Gateway element. Due to a known bug in CPI, " +
        "the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. " +
        "This can affect testing. Please re-save the IFlow and then synchronize it in the Acme tool.";
}
