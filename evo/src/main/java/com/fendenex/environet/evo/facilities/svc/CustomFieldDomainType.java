/*
 * Lists the three object kinds custom fields apply to: asset, rack, tenant.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum CustomFieldDomainType {
    ASSET,
    RACK,
    TENANT;
}
