/*
 * Enumerates the three account kinds: IRT user, SSO user and API key.
 */
package com.garravan.irt.common.model.enumeration;

public enum AccountType {
    IRT_USER,
    SSO_USER,
    API_KEY
}
