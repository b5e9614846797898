/*
 * Kinds of item a group can hold, including another group.
 */
package com.fendenex.environet.evo.groups.jaxrs.dto;

public enum GroupItemType {
    DEVICE,
    GROUP,
    RACK,
    TENANT;
}
