/*
 * Declares a single hook for resolving duplicate tracked objects per organization.
 */
package com.garravan.irt.dao.migration.v2109;

public interface TrackedObjectsDuplicationResolverInterface {
    void resolveDuplicates(String organizationId, boolean batchMode);
}
