package com.fendenex.environet.evo.dashboards.jaxrs.dto;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardItemType;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A dashboard of a device, rack, group or tenant: the items laid out on it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
public class DashboardDto extends BaseDto {

    /** One item of the dashboard and its place. */
    @Data
    public static class DashboardItemContainerDto {
        private String id;
        private String name;
        private DashboardItemType dashboardItemType;
        private int xLocation;
        private int yLocation;
        private int height;
        private int width;
        private ReportletDto reportlet;
    }

    private DashboardService.DashboardAssociationType associationType;
    private String associationId;
    private List<DashboardItemContainerDto> dashboardItemContainers;
}
