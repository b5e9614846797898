package com.garravan.irt.common.dto.response;

import com.garravan.diff.core.dto.DiffLine;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Covers 2 maps:
 * 1. First map associates name of iFlow with corresponding list of lines with differences of iFlow referred by old version(left part) id.
 * 2. Second map associates name of iFlow with corresponding list of lines with differences of iFlow referred by new version(right part) id.
 * </pre>
 */
public class ComparisonResultIFlowsPartsResponse {

    /**
     * <pre>Key - is name of iFlow. Maps iFlow name to iFlow part that is referred to older tracked object id.</pre>
     */
    private Map<String, List<DiffLine>> oldElementNameToDiffLinesMap;

    /**
     * <pre>Key - is name of iFlow. Maps iFlow name to iFlow part that is referred to newer tracked object id.</pre>
     */
    private Map<String, List<DiffLine>> newElementNameToDiffLinesMap;

    /**
     * No-argument constructor leaves both maps null, so callers reading a map from an instance
     * built this way must handle null rather than an empty map.
     */
    public ComparisonResultIFlowsPartsResponse() {
    }

    /**
     * Both maps are stored as given, not copied, so later changes to the caller's maps show
     * through this response.
     */
    public ComparisonResultIFlowsPartsResponse(Map<String, List<DiffLine>> oldElementNameToDiffLinesMap, Map<String, List<DiffLine>> newElementNameToDiffLinesMap) {
        this.oldElementNameToDiffLinesMap = oldElementNameToDiffLinesMap;
        this.newElementNameToDiffLinesMap = newElementNameToDiffLinesMap;
    }

    public Map<String, List<DiffLine>> getOldElementNameToDiffLinesMap() {
        return oldElementNameToDiffLinesMap;
    }

    public Map<String, List<DiffLine>> getNewElementNameToDiffLinesMap() {
        return newElementNameToDiffLinesMap;
    }

    public void setOldElementNameToDiffLinesMap(Map<String, List<DiffLine>> oldElementNameToDiffLinesMap) {
        this.oldElementNameToDiffLinesMap = oldElementNameToDiffLinesMap;
    }

    public void setNewElementNameToDiffLinesMap(Map<String, List<DiffLine>> newElementNameToDiffLinesMap) {
        this.newElementNameToDiffLinesMap = newElementNameToDiffLinesMap;
    }

    @Override
    public String toString() {
        // Map contents are printed in full, so a large diff makes this string long.
        return "ComparisonResultIFlowsPartsResponse(oldElementNameToDiffLinesMap=" + this.getOldElementNameToDiffLinesMap() + ", newElementNameToDiffLinesMap=" + this.getNewElementNameToDiffLinesMap() + ")";
    }
}
