/*
 * Carries the counts of new, updated, restored and deleted objects plus totals from a
 * synchronization, with Lombok-generated accessors and constructors.
 */
package com.garravan.irt.common.dto.synchronization;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SynchronizationResultItem {
    private int newCount;
    private int updatedCount;
    private int restoredCount;
    private int deletedCount;
    private int totalCount;
    private int totalDeletedCount;
}
