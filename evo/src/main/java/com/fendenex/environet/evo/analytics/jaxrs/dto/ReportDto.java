/*
 * Carries a report's settings and delivery schedules as a JAXB-bound, bean-validated transfer
 * object. Lombok generates the accessors, and equality also covers the inherited BaseDto fields.
 * Validating a report checks its own length limits and, through the schedule list, each Schedule's
 * limits.
 */
package com.fendenex.environet.evo.analytics.jaxrs.dto;

import com.fendenex.environet.evo.analytics.svc.FileType;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;

import java.time.DayOfWeek;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@EqualsAndHashCode(callSuper = true)
public class ReportDto extends BaseDto {

   @Size(max = 255, message = "{TITLE_INVALID_LENGTH}")
   private String title;

   @Size(max = 255, message = "{DESCRIPTION_INVALID_LENGTH}")
   private String description;

   @Size(max = 255, message = "{USER_GROUPING_INVALID_LENGTH}")
   private String userGrouping; // TODO: This should actually be a reference to a user group object

   private boolean autoArchive;

   /**
    * Serialized under the element name paper instead of the field name.
    */
   @XmlElement(name = "paper")
   @Size(max = 255, message = "{PAPER_SIZE_INVALID_LENGTH}")
   private String paperSize;

   private boolean landscape;

   /**
    * Does not extend BaseDto, so Lombok's equality compares only the fields declared here.
    */
   @Data
   @XmlAccessorType(XmlAccessType.FIELD)
   public static class Schedule {
      private String id;
      private ScheduleType scheduleType; // TODO: Should this be the DTO version?

      @XmlElement(name = "time")
      @Size(max = 255, message = "{TIME_OF_DAY_INVALID_LENGTH}")
      private String timeofDay;

      private DayOfWeek dayOfWeek;
      private int dayOfMonth;

      @XmlElement(name = "saveLoc")
      @Size(max = 255, message = "{SAVE_FILE_LOCATION_INVALID_LENGTH}")
      private String saveFileLocation;

      @XmlElement(name = "email")
      @Size(max = 255, message = "{EMAIL_INVALID_LENGTH}")
      private String emailRecipient;

      private FileType fileFormat;


   }

   @XmlElement(name = "sched")
   @Valid
   private List<Schedule> schedules;

   private List<ReportletContainerDto> reportletContainers;


}
