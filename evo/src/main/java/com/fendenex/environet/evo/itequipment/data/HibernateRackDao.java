/*
 * Runs JPQL queries for rack entities by name and location, by location alone, and by the device
 * whose circuits feed them, each on the caller's EntityManager; getType names RackEntity for the
 * HibernateDao base.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateRackDao extends HibernateDao<RackEntity> {

    /** The rack with the name at the location, or null. */
    public RackEntity findByNameAndLocation(String name, String locationId, EntityManager em) {
        // The join matches on the location's id; if several racks there share the name, the first
        // one in the unordered result is returned.
        List<RackEntity> racks = em.createQuery("SELECT r FROM RackEntity r JOIN r.location location WHERE r.name = :name AND location.id = :locationId", RackEntity.class)
                .setParameter("name", name).setParameter("locationId", locationId).getResultList();
        return racks.isEmpty() ? null : racks.get(0);
    }

    public List<RackEntity> findByLocation(String locationId, EntityManager em) {
        return em.createQuery("SELECT r FROM RackEntity r JOIN r.location location WHERE location.id = :locationId", RackEntity.class)
                .setParameter("locationId", locationId).getResultList();
    }

    /** The racks fed by circuits of the device. */
    public List<RackEntity> findByDevice(String deviceId, EntityManager em) {
        // DISTINCT returns a rack once even when several circuits of the device feed it, and
        // circuits with no rack are left out.
        return em.createQuery("SELECT DISTINCT circuit.rack FROM CircuitEntity circuit WHERE circuit.device.id = :deviceId AND circuit.rack IS NOT NULL", RackEntity.class)
                .setParameter("deviceId", deviceId).getResultList();
    }

    @Override
    protected Class getType() {
        return RackEntity.class;
    }
}
