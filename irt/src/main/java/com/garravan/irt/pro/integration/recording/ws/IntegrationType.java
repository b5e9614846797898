/*
 * Lists three integration kinds: NONE, JMS and WS_POLLING.
 */
package com.garravan.irt.pro.integration.recording.ws;

public enum IntegrationType {
    NONE,
    JMS,
    WS_POLLING;
}
