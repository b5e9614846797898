/*
 * Places one reportlet on a report by position, size and page number, in a JAXB field-bound DTO
 * whose equality includes BaseDto fields.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportletContainerDto extends BaseDto {

   /**
    * These int fields are zero when absent from the input.
    */
   private int xLocation;
   private int yLocation;
   private int height;
   private int width;
   private int pageNumber;
   private ReportletDto reportlet;

}
