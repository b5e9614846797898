/*
 * Mutable counters for objects tracked across batched iterations, with only generated getters and
 * setters. Every int field starts at zero, and nothing here adds up values or checks for overflow.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@SuppressWarnings("PMD.AvoidFieldNameMatchingTypeName")
public class TrackedObjectsMetricsAggregator {

    private int countOfIterations;
    private int currentIteration;
    private int objectsBatchCountAggregator;

    private int totalSizeOfRequests;
    private int totalCountOfTrackedObjects;
    private int countOfTrackedObjectsPerBatch;
    private int countOfFilteredObjectsPerBatch;
    private int countOfProcessedTrackedObjects;

}
