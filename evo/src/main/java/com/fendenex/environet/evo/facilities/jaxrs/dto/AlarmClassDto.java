/*
 * Alarm class data sent over JAXB by field access, holding a name, alarm counters, the last alarm
 * time, one main email recipient and three escalation recipients. Lombok gives every field a
 * setter and each field its own getter; equals and hashCode also take in the state inherited from
 * BaseDto. The class carries the NIAGARA query extension group.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.query.QueryExtensionGroup;

import java.util.Date;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * This class represents an alarm class.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@QueryExtensionGroup(QueryExtensionGroup.Group.NIAGARA)
@EqualsAndHashCode(callSuper = true)
@ToString
@Setter
public class AlarmClassDto extends BaseDto {

    /**
     * Validation rejects names longer than 255 characters with the NAME_INVALID_LENGTH message
     * key; this field alone is tagged EVO_NIAGARA instead of the class-level group.
     */
    @QueryExtensionGroup(QueryExtensionGroup.Group.EVO_NIAGARA)
    @Size(max = 255, message = "{NAME_INVALID_LENGTH}")
    @Getter
    private String name;

    @Getter
    private Integer totalAlarmCount;

    @Getter
    private Integer openAlarmCount;

    @Getter
    private Integer inAlarmCount;

    /**
     * Serialized under the element name unackedCount, not the field name.
     */
    @Getter
    @XmlElement(name = "unackedCount")
    private Integer unacknowledgedCount;

    @Getter
    private Date lastAlarmTime;

    @Getter
    private EmailRecipientDto recipient;

    @Getter
    private EmailRecipientDto escalation1Recipient;

    @Getter
    private EmailRecipientDto escalation2Recipient;

    @Getter
    private EmailRecipientDto escalation3Recipient;

    @Getter
    private Boolean sendTraps;

}
