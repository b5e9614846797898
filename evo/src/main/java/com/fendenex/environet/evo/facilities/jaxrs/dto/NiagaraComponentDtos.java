/*
 * Wraps a list of component DTOs under one XML root element, so that several can travel in a
 * single body.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Several components sent in one request.
 */
@Data
@NoArgsConstructor
@XmlRootElement
public class NiagaraComponentDtos {
    /**
     * The no-argument constructor leaves an empty list. The other constructor stores the given
     * list as it is, even if it is null.
     */
    private List<NiagaraComponentDto> components = new ArrayList<>();

    public NiagaraComponentDtos(List<NiagaraComponentDto> components) {
        this.components = components;
    }
}
