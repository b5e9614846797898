/*
 * Maps one placed item on a dashboard: its type, a grid position and size, and an owned reportlet
 * that is saved and removed along with it.
 */
package com.fendenex.environet.evo.dashboards.data.entity;

import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.dashboards.svc.DashboardItemType;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "dashboard_item_container")
public class DashboardItemContainerEntity extends BaseIdentifierEntity {
    private String name;

    /**
     * Stored as the constant's name, so renaming a DashboardItemType constant breaks existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    private DashboardItemType dashboardItemType;

    /**
     * Plain ints default to 0, and no range is enforced here.
     */
    private int xLocation;
    private int yLocation;
    private int height;
    private int width;

    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "reportlet_id")
    private ReportletEntity reportlet;
}
