/*
 * Bindable holder for two string lists, tenant custom fields and common KPI references, with
 * fields bound directly by JAXB.
 */
package com.fendenex.environet.evo.metadata.jaxrs.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class TenantsMetadataDto {

    private List<String> customFields;
    private List<String> commonKpiReferences;

}
