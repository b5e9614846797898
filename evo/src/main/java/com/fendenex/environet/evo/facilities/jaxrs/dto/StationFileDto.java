package com.fendenex.environet.evo.facilities.jaxrs.dto;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A file of the station: where the station keeps it, and its content.
 */
@Data
@XmlRootElement
public class StationFileDto {
    private String path;
    private String bytesAsBase64;
}
