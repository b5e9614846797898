/*
 * Groups tracked objects of one type and package for a migration overview. The constructor copies
 * one overview item's type, package name, existing-object count and change flag, and callers then
 * fill the item list through getItems. Each Item pairs a tracked object name and object with its
 * last result and its test run count.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@ToString
public class IntegrationSuiteMigrationEntity {

    private TrackedObjectType trackedObjectType;

    private String packageName;

    private int existentTrackedObjectsCount;

    private boolean lastObjectIsChanged;

    private List<Item> items;

    @Getter
    @Setter
    @ToString
    public static class Item {

        private String trackedObjectName;

        private TrackedObject trackedObject;

        private ResultStatus lastResult;

        /**
         * A boxed Integer, so a missing count stays null rather than zero.
         */
        private Integer testRunsCount;
    }

    /**
     * This is the only constructor, so every instance starts from an overview item, and a null
     * argument throws NullPointerException. Items are not copied here and stay null until getItems
     * first runs.
     */
    public IntegrationSuiteMigrationEntity(CompositeLandscapeOverviewItem compositeLandscapeOverviewItem) {
        this.trackedObjectType = compositeLandscapeOverviewItem.getTrackedObjectType();
        this.packageName = compositeLandscapeOverviewItem.getPackageName();
        this.existentTrackedObjectsCount = compositeLandscapeOverviewItem.getExistentTrackedObjectsCount();
        this.lastObjectIsChanged = compositeLandscapeOverviewItem.isLastObjectIsChanged();
    }

    public List<Item> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
}
