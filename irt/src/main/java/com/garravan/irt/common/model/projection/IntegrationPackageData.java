/*
 * Plain mutable bean holding four strings for an integration package: id, technical name,
 * displayed name and external id. It uses hand-written getters and setters rather than Lombok.
 */
package com.garravan.irt.common.model.projection;

public class IntegrationPackageData {
    private String id;
    private String technicalName;
    private String displayedName;
    private String externalId;
    /**
     * Assigns the arguments by position. All four are Strings, so swapped arguments still compile
     * and end up in the wrong fields.
     */
    public IntegrationPackageData(String id, String technicalName, String displayedName, String externalId) {
        this.id = id;
        this.technicalName = technicalName;
        this.displayedName = displayedName;
        this.externalId = externalId;
    }

    /**
     * Leaves every field null, so an instance can be created empty and then filled through the
     * setters.
     */
    public IntegrationPackageData() {

    }
    public void setId(String id) {
        this.id = id;
    }

    public void setTechnicalName(String technicalName) {
        this.technicalName = technicalName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getId() {
        return id;
    }

    public String getTechnicalName() {
        return technicalName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public String getExternalId() {
        return externalId;
    }

}
