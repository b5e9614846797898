package com.fendenex.environet.evo.jaxrs.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * Common fields of the DTOs of persisted objects: id, optimistic-lock version, audit fields and
 * the links to related resources.
 */
@Data
public abstract class BaseDto {
    private String id;
    private int version;
    private String createdBy;
    private Date createdDateTime;
    private String lastUpdatedBy;
    private Date updatedDateTime;
    /** True when the version was taken from the entity itself, so it needs no check. */
    @JsonIgnore
    private boolean versionValidated;
    private List<LinkDto> links;

    public void addLink(LinkDto link) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(link);
    }
}
