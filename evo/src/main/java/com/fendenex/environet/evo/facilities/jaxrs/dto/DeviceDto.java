/*
 * Carries a device's settings and its related objects as a JAXB root element that reads and writes
 * fields directly. Lombok generates the accessors, equality and string form, and equality also
 * compares the inherited fields. Bean Validation checks the length limits declared here and
 * cascades into the nested network config and device template.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.facilities.svc.Phase;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Device DTO class
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceDto extends BaseDeviceDto {

    private Boolean enabled;
    private CollectionDto collection;
    private DashboardDto dashboard;
    @Valid
    private NetworkConfigDto networkConfig;
    private List<CircuitDto> circuits;
    private List<String> circuitCollectionIds;
    @Valid
    private DeviceTemplateDto deviceTemplate;

    @Size(max = 255, message = "{MODEL_NUMBER_INVALID_LENGTH}")
    private String modelNumber;
    
    private String modelNumberDisplay;
    private String serialNumberDisplay;
    private String descriptionDisplay;
    private Date dateOfInstallation;
    private Date dateOfManufacture;
    @Size(max = 255, message = "{URL_INVALID_LENGTH}")
    private String url;

    private Phase enclosurePhase;
    private Integer enclosurePositions;
    private Integer enclosureColumns;
    /**
     * The layout allows up to 2048 characters, well above the 255 limit on the other checked
     * strings.
     */
    @Size(max = 2048, message = "{ENCLOSURE_LAYOUT_INVALID_LENGTH}")
    private String enclosureLayout;
    private Boolean applyTemplate;

}
