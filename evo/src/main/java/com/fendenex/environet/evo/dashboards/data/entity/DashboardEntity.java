/*
 * Maps a dashboard row that owns its item containers and may link to one device, rack, group or
 * tenant; the id and audit fields come from BaseEntity.
 */
package com.fendenex.environet.evo.dashboards.data.entity;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok equality and hashing cover the inherited fields plus every field here, including the
 * container list and the lazy links.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "dashboard")
public class DashboardEntity extends BaseEntity {

    // join dashboard_id with dashboard.id
    @OneToMany( orphanRemoval = true, cascade = CascadeType.ALL)
    @JoinColumn(name="dashboard_id", nullable=false)
    List<DashboardItemContainerEntity> dashboardItemContainers;

    /**
     * These four links are lazy and kept as foreign key columns on the dashboard table; none
     * cascades, so the target must already be persisted.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id")
    private DeviceEntity device;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rack_id")
    private RackEntity rack;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "group_id")
    private GroupEntity group;

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private TenantEntity tenant;
}
