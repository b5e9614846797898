/*
 * Reads, creates, copies and deletes the dashboards of devices, racks, groups and tenants through
 * HibernateTransactionManager. It converts between DashboardEntity and DashboardDto and hands each
 * embedded reportlet to ReportletService for conversion, validation and re-targeting. Lookups go
 * by association type, whose property names the entity's link to the object. Copying chains the
 * public methods: read the source, clear its instance fields, point it at the destination, then
 * create it in the same transaction that removed the destination's old dashboard.
 */
package com.fendenex.environet.evo.dashboards.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardEntity;
import com.fendenex.environet.evo.dashboards.data.entity.DashboardItemContainerEntity;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Dashboards of devices, racks, groups and tenants: one per object, holding reportlets whose data
 * definitions point at that object.
 */
@Service
public class DashboardService {

    /** The kind of object a dashboard belongs to, with the data set category of its reportlets. */
    public enum DashboardAssociationType {
        DEVICE(DataSetQuery.Category.DEVICE, "device"),
        RACK(DataSetQuery.Category.RACK, "rack"),
        GROUP(DataSetQuery.Category.GROUP, "group"),
        TENANT(DataSetQuery.Category.TENANT, "tenant");

        /**
         * Category used to validate the dashboard's reportlets when a dashboard for this kind of
         * object is created.
         */
        private final DataSetQuery.Category category;
        /**
         * Used both as the DashboardEntity property holding the object and inside the lookup
         * query, so it must match that entity field's name.
         */
        private final String property;

        DashboardAssociationType(DataSetQuery.Category category, String property) {
            this.category = category;
            this.property = property;
        }

        public DataSetQuery.Category getCategory() {
            return category;
        }
    }

    private final ReportletService reportletService;

    public DashboardService(@Lazy ReportletService reportletService) {
        this.reportletService = reportletService;
    }

    /** The dashboard of the object, or null when it has none. */
    public DashboardDto getDashboardForAssociation(DashboardAssociationType type, String associationId) {
        // Conversion runs inside the callback while the entity is still managed by em, so the
        // containers and reportlets are read there.
        return HibernateTransactionManager.executeAndReturn(em -> {
            DashboardEntity entity = findForAssociation(type, associationId, em);
            return entity == null ? null : convertToDto(entity, type, associationId);
        });
    }

    /**
     * Copies the source object's dashboard to each destination (id to name), replacing the
     * dashboards they had.
     */
    public BatchResultDto copyDashboard(DashboardAssociationType type, String sourceId, Map<String, String> destinationIdToName) {
        BatchResultDto result = new BatchResultDto();
        // Every destination counts as matched, including the source itself when listed, which is
        // then skipped. For example, {A, B, source} gives 3 matched and at most 2 processed.
        result.setNumberMatched(destinationIdToName.size());
        DashboardDto source = getDashboardForAssociation(type, sourceId);
        // A missing source dashboard fails the whole batch before any destination is touched.
        if (source == null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_MISSING_ASSOCIATION);
        }
        for (Map.Entry<String, String> destination : destinationIdToName.entrySet()) {
            // Copying onto the source is skipped, because the step below would first remove the
            // very dashboard being copied.
            if (destination.getKey().equals(sourceId)) {
                continue;
            }
            try {
                // Each destination runs in its own execute call. A RuntimeException from one is
                // recorded as an error for that destination, and the loop goes on with the next.
                HibernateTransactionManager.execute(em -> {
                    DashboardEntity existing = findForAssociation(type, destination.getKey(), em);
                    if (existing != null) {
                        em.remove(existing);
                        // Flushing writes the removal before createDashboardInTransaction queries
                        // for a dashboard of the destination, so that query does not find the old
                        // one and refuse the copy.
                        em.flush();
                    }
                    // The source is read again for each destination because the next steps change
                    // the DTO in place. Reusing one DTO would carry the previous destination's
                    // association and cleared fields.
                    DashboardDto copy = getDashboardForAssociation(type, sourceId);
                    removeInstanceFields(copy);
                    relativizeDashboard(copy, type, destination.getKey());
                    // Validation is on, so the reportlets are checked against the destination's
                    // category and id.
                    createDashboardInTransaction(copy, true, em);
                });
                result.setNumberProcessed(result.getNumberProcessed() + 1);
                result.addInfoMessage(destination.getKey(), destination.getValue(), "Dashboard copied");
            } catch (RuntimeException e) {
                result.addErrorMessage(destination.getKey(), destination.getValue(), e.getLocalizedMessage());
            }
        }
        return result;
    }

    public void deleteDashboardInTransaction(String dashboardId, EntityManager em) {
        // A null id or an unknown id leaves nothing to delete, and no error is raised.
        DashboardEntity entity = dashboardId == null ? null : em.find(DashboardEntity.class, dashboardId);
        if (entity != null) {
            em.remove(entity);
        }
    }

    /** Ties the dashboard and its reportlets to the object. */
    public void relativizeDashboard(DashboardDto dashboardDto, DashboardAssociationType type, String associationId) {
        if (dashboardDto == null) {
            return;
        }
        dashboardDto.setAssociationType(type);
        dashboardDto.setAssociationId(associationId);
        // Containers without a reportlet are skipped; each reportlet is re-targeted to the new
        // object id.
        forEachReportlet(dashboardDto, reportlet -> reportletService.relativizeDashboardReportlet(reportlet, associationId));
    }

    /**
     * Stores the dashboard for its associated object; with validate, the dashboard and its
     * reportlets are checked first.
     */
    public DashboardDto createDashboardInTransaction(DashboardDto dashboardDto, boolean validate, EntityManager em) {
        if (dashboardDto == null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_NULL_DEFINITION);
        }
        // Both values are needed because they select the entity link below and the duplicate
        // check.
        if (dashboardDto.getAssociationType() == null || dashboardDto.getAssociationId() == null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_MISSING_ASSOCIATION);
        }
        if (validate) {
            // Reportlets are checked against the association's category name and id; for example,
            // RACK gives "RACK" together with the rack id.
            validateDashboard(dashboardDto, dashboardDto.getAssociationType().getCategory().name(), dashboardDto.getAssociationId());
        }
        // There is at most one dashboard per object. An existing one is refused here instead of
        // replaced, which is why copyDashboard removes it first.
        if (findForAssociation(dashboardDto.getAssociationType(), dashboardDto.getAssociationId(), em) != null) {
            throw new InvalidParameterException(MessageKeys.DASHBOARD_ASSOCIATION_EXISTS);
        }
        DashboardEntity entity = new DashboardEntity();
        BeanMappingUtils.setDefaultCreatedFields(entity);
        BeanMappingUtils.setDefaultUpdatedFields(entity);
        String id = dashboardDto.getAssociationId();
        switch (dashboardDto.getAssociationType()) {
            case DEVICE:
                // getReference builds a reference from the id without loading the object, so an id
                // that names no object may only fail later, when the entity is written.
                entity.setDevice(em.getReference(DeviceEntity.class, id));
                break;
            case RACK:
                entity.setRack(em.getReference(RackEntity.class, id));
                break;
            case GROUP:
                entity.setGroup(em.getReference(GroupEntity.class, id));
                break;
            // Covers TENANT, the only constant not handled above.
            default:
                entity.setTenant(em.getReference(TenantEntity.class, id));
                break;
        }
        List<DashboardItemContainerEntity> containers = new ArrayList<>();
        if (dashboardDto.getDashboardItemContainers() != null) {
            for (DashboardDto.DashboardItemContainerDto containerDto : dashboardDto.getDashboardItemContainers()) {
                DashboardItemContainerEntity container = new DashboardItemContainerEntity();
                container.setName(containerDto.getName());
                container.setDashboardItemType(containerDto.getDashboardItemType());
                container.setXLocation(containerDto.getXLocation());
                container.setYLocation(containerDto.getYLocation());
                container.setHeight(containerDto.getHeight());
                container.setWidth(containerDto.getWidth());
                if (containerDto.getReportlet() != null) {
                    // The reportlet becomes a new entity, and the container DTO's id is not copied
                    // into the container entity.
                    container.setReportlet(reportletService.convertToNewEntity(containerDto.getReportlet()));
                }
                containers.add(container);
            }
        }
        entity.setDashboardItemContainers(containers);
        em.persist(entity);
        // The returned DTO is built from the persisted entity and the association given by the
        // caller.
        return convertToDto(entity, dashboardDto.getAssociationType(), id);
    }

    /** Checks a dashboard carried by a device template: any device may receive it. */
    public void validateDeviceTemplateDashboard(DashboardDto dashboardDto) {
        if (dashboardDto != null) {
            // The category id is null because a template belongs to no device yet.
            validateDashboard(dashboardDto, DataSetQuery.Category.DEVICE.name(), null);
        }
    }

    /** Clears what ties the dashboard to one object, so it can be stored for another. */
    public void removeInstanceFields(DashboardDto dashboardDto) {
        if (dashboardDto == null) {
            return;
        }
        dashboardDto.setId(null);
        // Clearing the ids, version, audit fields and association lets the DTO be stored as a new
        // dashboard. It must then be given an association, for example by relativizeDashboard,
        // before createDashboardInTransaction accepts it.
        dashboardDto.setVersion(0);
        dashboardDto.setCreatedBy(null);
        dashboardDto.setCreatedDateTime(null);
        dashboardDto.setLastUpdatedBy(null);
        dashboardDto.setUpdatedDateTime(null);
        dashboardDto.setAssociationType(null);
        dashboardDto.setAssociationId(null);
        if (dashboardDto.getDashboardItemContainers() != null) {
            for (DashboardDto.DashboardItemContainerDto container : dashboardDto.getDashboardItemContainers()) {
                container.setId(null);
                reportletService.removeInstanceFields(container.getReportlet());
            }
        }
    }

    /**
     * Checks the containers in order and stops at the first fault. Each container needs a
     * non-blank name and a type, and a REPORTLET container also needs a reportlet, which
     * ReportletService validates against the given category and id. A VIEW container needs nothing
     * more, and a null container list passes.
     */
    private void validateDashboard(DashboardDto dashboardDto, String category, String categoryId) {
        if (dashboardDto.getDashboardItemContainers() == null) {
            return;
        }
        for (DashboardDto.DashboardItemContainerDto container : dashboardDto.getDashboardItemContainers()) {
            if (container.getName() == null || container.getName().trim().isEmpty()) {
                throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_MISSING_NAME);
            }
            if (container.getDashboardItemType() == null) {
                throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_MISSING_TYPE);
            }
            if (container.getDashboardItemType() == DashboardItemType.REPORTLET) {
                if (container.getReportlet() == null) {
                    throw new InvalidParameterException(MessageKeys.DASHBOARD_CONTAINER_NULL_REPORTLET);
                }
                reportletService.validateDashboardReportlet(container.getReportlet(), category, categoryId);
            }
        }
    }

    /**
     * Applies the action to each container's reportlet, skipping containers without one; a null
     * container list does nothing.
     */
    private void forEachReportlet(DashboardDto dashboardDto, java.util.function.Consumer<ReportletDto> action) {
        if (dashboardDto.getDashboardItemContainers() != null) {
            for (DashboardDto.DashboardItemContainerDto container : dashboardDto.getDashboardItemContainers()) {
                if (container.getReportlet() != null) {
                    action.accept(container.getReportlet());
                }
            }
        }
    }

    /**
     * The type's property is joined into the JPQL path, so RACK gives "d.rack.id = :id", while the
     * id is bound as a parameter. If several dashboards match, the first one returned is used; the
     * query sets no order.
     */
    private DashboardEntity findForAssociation(DashboardAssociationType type, String associationId, EntityManager em) {
        List<DashboardEntity> dashboards = em.createQuery(
                "SELECT d FROM DashboardEntity d WHERE d." + type.property + ".id = :id", DashboardEntity.class)
                .setParameter("id", associationId).getResultList();
        return dashboards.isEmpty() ? null : dashboards.get(0);
    }

    /**
     * The association is taken from the arguments, not read from the entity, so callers pass the
     * type and id they looked up by. Containers keep their ids and the entity's order.
     */
    private DashboardDto convertToDto(DashboardEntity entity, DashboardAssociationType type, String associationId) {
        DashboardDto dto = new DashboardDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(entity, dto);
        dto.setAssociationType(type);
        dto.setAssociationId(associationId);
        List<DashboardDto.DashboardItemContainerDto> containers = new ArrayList<>();
        if (entity.getDashboardItemContainers() != null) {
            for (DashboardItemContainerEntity container : entity.getDashboardItemContainers()) {
                DashboardDto.DashboardItemContainerDto containerDto = new DashboardDto.DashboardItemContainerDto();
                containerDto.setId(container.getId());
                containerDto.setName(container.getName());
                containerDto.setDashboardItemType(container.getDashboardItemType());
                containerDto.setXLocation(container.getXLocation());
                containerDto.setYLocation(container.getYLocation());
                containerDto.setHeight(container.getHeight());
                containerDto.setWidth(container.getWidth());
                if (container.getReportlet() != null) {
                    containerDto.setReportlet(reportletService.convertToDto(container.getReportlet()));
                }
                containers.add(containerDto);
            }
        }
        dto.setDashboardItemContainers(containers);
        return dto;
    }
}
