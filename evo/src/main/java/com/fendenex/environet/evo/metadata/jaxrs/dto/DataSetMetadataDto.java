/*
 * Bindable holder for three lists of display-value entries: time frames, roll-ups and roll-up
 * functions.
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
public class DataSetMetadataDto {

    private List<DisplayValueMetadataDto> timeFrames;
    private List<DisplayValueMetadataDto> rollUps;
    private List<DisplayValueMetadataDto> rollUpFunctions;

}
