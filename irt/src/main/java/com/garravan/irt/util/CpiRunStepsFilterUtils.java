package com.garravan.irt.util;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The run step filter of recording and test configurations of CPI iFlows. An entry of the filter
 * is a model step id (e.g. "CallActivity_3") or a model step id and an activity joined by "|"; the
 * strategy says whether the listed steps are the only ones taken (INCLUDE_RUN_STEPS) or the ones
 * left out (EXCLUDE_RUN_STEPS). With "use only finishing run steps" only the steps that end a
 * processing path of the iFlow are taken, whatever the filter says.
 */
public final class CpiRunStepsFilterUtils {

    private static final String STEP_AND_ACTIVITY_SEPARATOR = "|";

    private CpiRunStepsFilterUtils() {
    }

    /**
     * Same check as checkIfModelStepIdAndActivitySatisfyToFilter; a message without a model step id
     * can't be filtered and passes.
     */
    public static boolean checkIfParametersSatisfyToFilter(
        IntegrationObject.TestConfiguration testConfiguration,
        TrackedObject iflow,
        String modelStepId,
        String activity
    ) {
        if (StringUtils.isEmpty(modelStepId)) {
            return true;
        }
        return checkIfModelStepIdAndActivitySatisfyToFilter(testConfiguration, iflow, modelStepId, activity);
    }

    public static boolean checkIfModelStepIdAndActivitySatisfyToFilter(
        IntegrationObject.TestConfiguration testConfiguration,
        TrackedObject iflow,
        String modelStepId,
        String activity
    ) {
        return satisfies(
            testConfiguration.getRunStepsSelectionStrategy(),
            testConfiguration.getRunStepsFilter(),
            testConfiguration.isUseOnlyFinishingRunSteps(),
            iflow,
            modelStepId,
            activity
        );
    }

    public static boolean checkIfModelStepIdAndActivitySatisfyToFilter(
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        TrackedObject iflow,
        String modelStepId,
        String activity
    ) {
        return satisfies(
            recordingConfiguration.getRunStepsSelectionStrategy(),
            recordingConfiguration.getRunStepsFilter(),
            recordingConfiguration.isUseOnlyFinishingRunSteps(),
            iflow,
            modelStepId,
            activity
        );
    }

    /**
     * The steps that an include filter lists but the iFlow doesn't have; empty for exclude filters.
     */
    public static Set<String> getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(
        Set<String> iflowStepIds,
        IntegrationObject.RecordingConfiguration recordingConfiguration
    ) {
        return getNotFoundStepIds(iflowStepIds, recordingConfiguration.getRunStepsSelectionStrategy(), recordingConfiguration.getRunStepsFilter());
    }

    public static Set<String> getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(
        Set<String> iflowStepIds,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        return getNotFoundStepIds(iflowStepIds, testConfiguration.getRunStepsSelectionStrategy(), testConfiguration.getRunStepsFilter());
    }

    public static String getWarningAboutNotFoundRunStepIds(Set<String> iflowStepIds, IntegrationObject.RecordingConfiguration recordingConfiguration) {
        return getWarningAboutNotFoundRunStepIds(getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(iflowStepIds, recordingConfiguration));
    }

    public static String getWarningAboutNotFoundRunStepIds(Set<String> iflowStepIds, IntegrationObject.TestConfiguration testConfiguration) {
        return getWarningAboutNotFoundRunStepIds(getRunStepIdsFromIncludeFilterWhichAreNotFoundInIFlow(iflowStepIds, testConfiguration));
    }

    /**
     * Null when every step was found.
     */
    public static String getWarningAboutNotFoundRunStepIds(Collection<String> notFoundRunStepIds) {
        if (CollectionUtils.isEmpty(notFoundRunStepIds)) {
            return null;
        }
        return String.format(
            "The following run steps of the run steps filter weren't found in the iFlow: %s",
            String.join(", ", new TreeSet<>(notFoundRunStepIds))
        );
    }

    private static boolean satisfies(
        RunStepsSelectionStrategy strategy,
        Set<String> runStepsFilter,
        boolean useOnlyFinishingRunSteps,
        TrackedObject iflow,
        String modelStepId,
        String activity
    ) {
        if (useOnlyFinishingRunSteps) {
            return iflow != null && iflow.getDeserializedAdditionalData().getFinishingModelStepIds().contains(modelStepId);
        }
        boolean listed = CollectionUtils.isNotEmpty(runStepsFilter)
            && (runStepsFilter.contains(modelStepId) || runStepsFilter.contains(modelStepId + STEP_AND_ACTIVITY_SEPARATOR + activity));
        return RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(strategy) ? listed : !listed;
    }

    private static Set<String> getNotFoundStepIds(Set<String> iflowStepIds, RunStepsSelectionStrategy strategy, Set<String> runStepsFilter) {
        Set<String> notFoundStepIds = new TreeSet<>();
        if (!RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(strategy) || CollectionUtils.isEmpty(runStepsFilter)) {
            return notFoundStepIds;
        }
        for (String entry : runStepsFilter) {
            String stepId = StringUtils.substringBefore(entry, STEP_AND_ACTIVITY_SEPARATOR);
            if (iflowStepIds == null || !iflowStepIds.contains(stepId)) {
                notFoundStepIds.add(entry);
            }
        }
        return notFoundStepIds;
    }
}
