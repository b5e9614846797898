package com.fendenex.environet.evo.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A link to a REST resource, with its relation to the resource that carries it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement
public class LinkDto {

    public enum Relationship {
        self, parent, child, related, image
    }

    private Relationship rel;
    private String href;
}
