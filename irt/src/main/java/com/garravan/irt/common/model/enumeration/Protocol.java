/*
 * Lowercase constants, so name() returns the scheme text http or https.
 */
package com.garravan.irt.common.model.enumeration;

public enum Protocol {
    http, https
}
