/*
 * Kinds of external system that an organization record can reference.
 */
package com.garravan.irt.common.model.enumeration;

public enum OrganizationExternalSystemType {
    SIMPLERO,
    SAP_APP_CENTER
}
