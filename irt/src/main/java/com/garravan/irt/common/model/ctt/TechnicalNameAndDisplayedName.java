/*
 * Mutable pair of strings, a technical name and a displayed name, both set by the constructor and
 * changeable afterwards through setters; neither value is checked.
 */
package com.garravan.irt.common.model.ctt;

public class TechnicalNameAndDisplayedName {

    private String technicalName;
    private String displayedName;

    public String getTechnicalName() {
        return technicalName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setTechnicalName(final String technicalName) {
        this.technicalName = technicalName;
    }

    public void setDisplayedName(final String displayedName) {
        this.displayedName = displayedName;
    }

    public TechnicalNameAndDisplayedName(final String technicalName, final String displayedName) {
        this.technicalName = technicalName;
        this.displayedName = displayedName;
    }

    

}
