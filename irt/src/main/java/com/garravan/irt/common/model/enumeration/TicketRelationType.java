/*
 * Kinds of link between tickets; depends-on is the only one.
 */
package com.garravan.irt.common.model.enumeration;

public enum TicketRelationType {

    DEPENDS_ON;
}
