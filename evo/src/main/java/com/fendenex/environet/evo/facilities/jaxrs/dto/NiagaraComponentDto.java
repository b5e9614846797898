package com.fendenex.environet.evo.facilities.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * A component (collection) as the Niagara server keeps it: identity, place, network settings and
 * its input and output points.
 */
@Data
@XmlRootElement
public class NiagaraComponentDto {
    private String id;
    private String parentId;
    private String name;
    private String location;
    private String path;
    private Boolean enabled;
    private String deviceName;
    private String circuitName;
    private String rackName;
    private String tenantId;
    private String tenantName;
    private String groupPath;
    private NetworkConfigDto networkConfig;
    private List<PointDto> inputPoints;
    private List<PointDto> outputPoints;
    private List<CollectionDto.CollectionTagDto> taggedPoints;
    private List<NiagaraComponentDto> childComponents;
}
