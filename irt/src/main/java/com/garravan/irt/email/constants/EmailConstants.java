package com.garravan.irt.email.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the email senders.
 */
public final class EmailConstants {

    /**
     * Authentication types of a mail destination that the Cloud Connector sender supports.
     */
    public static final List<String> SUPPORTED_AUTH_TYPES = Collections.unmodifiableList(Arrays.asList(
        "BasicAuthentication",
        "NoAuthentication"
    ));

    private EmailConstants() {
    }
}
