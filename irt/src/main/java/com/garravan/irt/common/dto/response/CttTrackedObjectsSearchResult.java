/*
 * Holds one page of a tracked-object search: the total number of matches, the number of pages and
 * the objects returned. Each value is set through its own setter, and nothing here checks that the
 * three agree.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

public class CttTrackedObjectsSearchResult {

    /**
     * These package-private fields have no initializers, so a new instance reports zero for both
     * counts and a null list until the setters run.
     */
    int totalCountOfObjects;
    int countOfPages;
    List<TrackedObject> trackedObjects;

    public int getTotalCountOfObjects() {
        return totalCountOfObjects;
    }

    public int getCountOfPages() {
        return countOfPages;
    }

    public List<TrackedObject> getTrackedObjects() {
        return trackedObjects;
    }

    public void setTotalCountOfObjects(int totalCountOfObjects) {
        this.totalCountOfObjects = totalCountOfObjects;
    }

    public void setCountOfPages(int countOfPages) {
        this.countOfPages = countOfPages;
    }

    public void setTrackedObjects(List<TrackedObject> trackedObjects) {
        this.trackedObjects = trackedObjects;
    }

    @Override
    public String toString() {
        return "CttTrackedObjectsSearchResult(totalCountOfObjects=" + this.getTotalCountOfObjects() + ", countOfPages=" + this.getCountOfPages() + ", trackedObjects=" + this.getTrackedObjects() + ")";
    }
}
