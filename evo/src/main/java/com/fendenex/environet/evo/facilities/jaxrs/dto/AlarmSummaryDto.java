package com.fendenex.environet.evo.facilities.jaxrs.dto;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * The alarms of one alarm category, summarised by the Niagara server: how many there are and how
 * many of them are not acknowledged.
 */
@Data
@XmlRootElement
public class AlarmSummaryDto {
    private String categoryId;
    private Integer alarmCount;
    private Integer unacknowledgedCount;
    private List<LinkDto> links;

    public void addLink(LinkDto link) {
        if (links == null) {
            links = new ArrayList<>();
        }
        links.add(link);
    }
}
