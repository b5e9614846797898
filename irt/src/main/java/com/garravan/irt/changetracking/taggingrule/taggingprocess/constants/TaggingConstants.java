/*
 * Holds the tagging process's shared string constants: Camel route endpoints, message templates
 * that take one requestId through a %s placeholder, and key names. The private constructor blocks
 * instantiation.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.constants;

public final class TaggingConstants {

    private TaggingConstants() {

    }

    /**
     * The seda endpoints queue work asynchronously and drop pending messages when their route
     * stops, while the direct failure endpoint runs synchronously in the caller's thread.
     */
    public static final String TAGGING_OBJECTS_ROUTE = "seda:executeTaggingObjects?purgeWhenStopping=true";
    public static final String FINISH_TAGGING_WITH_FAILURE_ROUTE = "direct:finishTaggingProcessAfterUnexpectedFailure";
    public static final String FINISH_TAGGING_ROUTE = "seda:finishTagging?purgeWhenStopping=true";

    public static final String TAGGING_PROCESS_NOT_PRESENT_WITH_REQUEST_ID = "Cannot find taggingProcess with requestId = %s";

    public static final String TAGGING_RULE_IDS = "taggingRuleIds";
    public static final String AGENT_ID = "agentId";
    public static final String SKIP_INITIAL_SYNC = "skipInitialSync";
    public static final String REQUEST_ID = "requestId";
    public static final String TAGGING_PROCESS_NOT_PRESENT = "taggingProcess with requestId %s doesnt exist";

    public enum TaggingEnumeration {
        TAGGING_PROCESS_ID,
        TAGGING_RULE_IDS
    }

}
