// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.directory.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Body of a directory service request ({Service}{Operation}Request): the change list, the keys
 * or objects concerned (each as its own element) and, for change-list creation, name and
 * description.
 */
@XmlType(name = "DirectoryRequest", propOrder = {"changeListID", "name", "description", "content"})
@XmlAccessorType(XmlAccessType.FIELD)
public class DirectoryRequest {

    @XmlElement(name = "ChangeListID")
    private String changeListID;

    @XmlElement(name = "Name")
    private String name;

    @XmlElement(name = "Description")
    private String description;

    @XmlAnyElement(lax = true)
    private List<Object> content = new ArrayList<>();

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String changeListID) {
        this.changeListID = changeListID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Object> getContent() {
        return content;
    }
}
