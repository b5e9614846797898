/*
 * Tag entity with name, description, creator, technical flag and scope, with Lombok supplying
 * accessors, a builder and constructors.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@AllArgsConstructor
@NoArgsConstructor
@Getter @Setter
@Builder
@ToString
public class Tag extends AbstractEntity{
    private String name;
    private String description;
    private Date creationDate;
    private String createdBy;
    private boolean technical;
    private TagScope tagScope;
    /**
     * Excluded from both JSON output and input.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Sets only the name; other fields keep defaults, so technical is false.
     */
    public Tag(String name) {
        this.name = name;
    }
}
