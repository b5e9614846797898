/*
 * Request body for a configuration parameters report: the id of a composite landscape and the
 * source group ids of the selected iflows. Spring binds it from the posted body through the
 * setters, and its toString is what the controller's debug log prints.
 */
package com.garravan.irt.devops.landscape.configparamsreport.dto;

import java.io.Serializable;
import java.util.List;

public class ConfigParamsReportCreationRequest implements Serializable {

    private String compositeLandscapeId;

    /**
     * Null unless a value is set. The list is stored and returned by reference.
     */
    private List<String> sourceGroupIdsOfSelectedIflows;

    public String getCompositeLandscapeId() {
        return compositeLandscapeId;
    }

    public List<String> getSourceGroupIdsOfSelectedIflows() {
        return sourceGroupIdsOfSelectedIflows;
    }

    public void setCompositeLandscapeId(String compositeLandscapeId) {
        this.compositeLandscapeId = compositeLandscapeId;
    }

    public void setSourceGroupIdsOfSelectedIflows(List<String> sourceGroupIdsOfSelectedIflows) {
        this.sourceGroupIdsOfSelectedIflows = sourceGroupIdsOfSelectedIflows;
    }

    @Override
    public String toString() {
        // Output goes into the controller's debug log line, so both fields appear there as they
        // were received.
        return "ConfigParamsReportCreationRequest(" +
            "compositeLandscapeId=" + this.getCompositeLandscapeId() +
            ", sourceGroupIdsOfSelectedIflows=" + this.getSourceGroupIdsOfSelectedIflows() +
            ')';
    }
}
