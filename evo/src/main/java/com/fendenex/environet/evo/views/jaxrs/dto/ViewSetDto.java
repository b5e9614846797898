/*
 * View set transfer object holding an id and its views, with Lombok-generated accessors.
 */
package com.fendenex.environet.evo.views.jaxrs.dto;

import lombok.Data;

@Data
public class ViewSetDto {

    private java.lang.String id;
    private java.util.List<com.fendenex.environet.evo.views.jaxrs.dto.ViewDto> views;
}
