/*
 * Declares builders of message mapping reports. Each returns a MutablePair of a String and a
 * ByteArrayOutputStream holding the report bytes. The only default method wraps the request-based
 * builder with a null guard.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;

public interface MessageMappingReportBuilderServiceFacade {

    MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiMessageMappings(
        BuildComparisonReportOfOldAndNewMessageMappingsRequest buildComparisonReportOfOldAndNewMessageMappingsRequest,
        String senderIdentifier
    );

    /**
     * Null guard around buildMessageMappingsReportForCpiMessageMappings. A null request returns
     * null without calling the abstract method, so callers must handle a null pair. A non-null
     * request is passed through unchanged together with senderIdentifier.
     */
    default MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForCpiObject(
        BuildComparisonReportOfOldAndNewMessageMappingsRequest buildComparisonReportOfOldAndNewMessageMappingsRequest,
        String senderIdentifier
    ) {
        if (buildComparisonReportOfOldAndNewMessageMappingsRequest == null) {
            return null;
        }
        return buildMessageMappingsReportForCpiMessageMappings(buildComparisonReportOfOldAndNewMessageMappingsRequest, senderIdentifier);
    }

    /**
     * Takes a list of mapping ids plus a Platform, while buildMessageMappingReport below takes a
     * single id.
     */
    MutablePair<String, ByteArrayOutputStream> buildMessageMappingsComparisonReport(List<String> messageMappingObjectIds, Platform platform, boolean keepOrderOfTrackedObjects, String organizationId);

    MutablePair<String, ByteArrayOutputStream> buildMessageMappingReport(String messageMappingObjectId, Platform platform, String organizationId);

    MutablePair<String, ByteArrayOutputStream> buildMessageMappingsReportForIFlows(String firstIFlowId, String secondIFlowId, boolean keepOrderOfTrackedObjects, String organizationId);
}
