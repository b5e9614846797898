/*
 * Holds the id of a started resource-renaming process, with a no-argument constructor and setter
 * next to the one-argument constructor, and a toString that prints only that id.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto;

import java.io.Serializable;

public class StartIFlowResourceRenamingProcessResult implements Serializable {

    private String iflowResourceRenamingProcessId;

    /**
     * The id stays null until the setter is called.
     */
    public StartIFlowResourceRenamingProcessResult() {
    }

    public StartIFlowResourceRenamingProcessResult(final String iflowResourceRenamingProcessId) {
        this.iflowResourceRenamingProcessId = iflowResourceRenamingProcessId;
    }

    public String getIflowResourceRenamingProcessId() {
        return iflowResourceRenamingProcessId;
    }

    public void setIflowResourceRenamingProcessId(final String iflowResourceRenamingProcessId) {
        this.iflowResourceRenamingProcessId = iflowResourceRenamingProcessId;
    }

    @Override
    public String toString() {
        return "StartIFlowResourceRenamingProcessResult(" +
            "iflowResourceRenamingProcessId=" + getIflowResourceRenamingProcessId() +
            ")";
    }
}
