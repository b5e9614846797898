/*
 * Names which two object states a change log compares.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi.dto;

public enum ChangeScope {
    SOURCE_VS_PREPARED,
    TARGET_VS_PREPARED
}
