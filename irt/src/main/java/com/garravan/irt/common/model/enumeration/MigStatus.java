/*
 * Lifecycle states with capitalized constant names, so valueOf needs exact case.
 */
package com.garravan.irt.common.model.enumeration;

public enum MigStatus {
    Deprecated, Active, Draft
}
