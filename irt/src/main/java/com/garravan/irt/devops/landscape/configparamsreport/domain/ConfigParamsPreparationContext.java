/*
 * Holds the mutable state used while the rows of a configuration parameters report are prepared.
 * The package name and the list of tracked-object infos come in through the constructor. The other
 * fields are a current tracked object, a source display name and an index, plus two maps keyed by
 * parameter name. Getters return the stored references themselves rather than copies, so a caller
 * that fills the map returned by getParameterNameToConfigParamsReportRow is filling this context.
 * No field is checked against another; keeping the current object, the index and the list in step
 * is left to the callers.
 */
package com.garravan.irt.devops.landscape.configparamsreport.domain;

import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParamsPreparationContext {

    /**
     * Null until setTrackedObjectExtendedInfo is called, because the constructor leaves it unset.
     */
    private TrackedObjectExtendedInfo trackedObjectExtendedInfo;

    /**
     * Starts as an empty HashMap so rows can be added at once without a setter call. A second put
     * with the same parameter name replaces the earlier row.
     */
    private Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow = new HashMap<>();

    /**
     * Unlike the row map, this map is not created here and stays null until its setter runs.
     */
    private Map<String, SecurityContentReferenceType> parameterNameToSecurityContentReferenceType;

    private String displayNameOfSourceTrackedObject;

    private String packageName;

    private List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList;

    /**
     * Defaults to 0 when never set. Nothing here checks it against the size of
     * trackedObjectExtendedInfoList.
     */
    private int indexOfTrackedObjectsListAcrossEnvironments;

    /**
     * Keeps the list reference exactly as passed, even when it is null.
     */
    public ConfigParamsPreparationContext(String packageName, List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList) {
        this.packageName = packageName;
        this.trackedObjectExtendedInfoList = trackedObjectExtendedInfoList;
    }

    public TrackedObjectExtendedInfo getTrackedObjectExtendedInfo() {
        return trackedObjectExtendedInfo;
    }

    public Map<String, ConfigParamsReportRow> getParameterNameToConfigParamsReportRow() {
        return parameterNameToConfigParamsReportRow;
    }

    public Map<String, SecurityContentReferenceType> getParameterNameToSecurityContentReferenceType() {
        return parameterNameToSecurityContentReferenceType;
    }

    public String getDisplayNameOfSourceTrackedObject() {
        return displayNameOfSourceTrackedObject;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<TrackedObjectExtendedInfo> getTrackedObjectExtendedInfoList() {
        return trackedObjectExtendedInfoList;
    }

    public int getIndexOfTrackedObjectsListAcrossEnvironments() {
        return indexOfTrackedObjectsListAcrossEnvironments;
    }

    public void setTrackedObjectExtendedInfo(TrackedObjectExtendedInfo trackedObjectExtendedInfo) {
        this.trackedObjectExtendedInfo = trackedObjectExtendedInfo;
    }

    /**
     * Replaces the map instance itself, so any reference earlier obtained from the getter no
     * longer feeds this context.
     */
    public void setParameterNameToConfigParamsReportRow(Map<String, ConfigParamsReportRow> parameterNameToConfigParamsReportRow) {
        this.parameterNameToConfigParamsReportRow = parameterNameToConfigParamsReportRow;
    }

    public void setParameterNameToSecurityContentReferenceType(Map<String, SecurityContentReferenceType> parameterNameToSecurityContentReferenceType) {
        this.parameterNameToSecurityContentReferenceType = parameterNameToSecurityContentReferenceType;
    }

    public void setDisplayNameOfSourceTrackedObject(String displayNameOfSourceTrackedObject) {
        this.displayNameOfSourceTrackedObject = displayNameOfSourceTrackedObject;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTrackedObjectExtendedInfoList(List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList) {
        this.trackedObjectExtendedInfoList = trackedObjectExtendedInfoList;
    }

    public void setIndexOfTrackedObjectsListAcrossEnvironments(int indexOfTrackedObjectsListAcrossEnvironments) {
        this.indexOfTrackedObjectsListAcrossEnvironments = indexOfTrackedObjectsListAcrossEnvironments;
    }
}
