/*
 * Reads circuit entities with JPQL on an EntityManager the caller passes in. It offers one single
 * lookup, by name within a device, and list lookups by rack, device, tenant or the device's
 * location. The list queries carry the Hibernate read-only hint, so returned circuits are not
 * dirty-checked and changes to them are not flushed.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateCircuitDao extends HibernateDao<CircuitEntity> {

	@Override
	public List<CircuitEntity> find(EntityManager entityManager) {
		// Runs the named query loadAllCollections and discards its list. Only the effect of having
		// run it in this EntityManager matters before the inherited find returns the circuits.
		entityManager.createNamedQuery("loadAllCollections").setHint("org.hibernate.readOnly", true).getResultList();
		return super.find(entityManager);
	}

	public CircuitEntity findByNameAndDevice(String name, String deviceId, EntityManager entityManager) {
		CircuitEntity circuitEntity = null;

		Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device WHERE circuit.name = :name AND device.id = :deviceId");
		query.setParameter("name", name);
		query.setParameter("deviceId", deviceId);

		try {
			// A missing circuit yields null. More than one match throws NonUniqueResultException,
			// which is not caught.
			circuitEntity = (CircuitEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			// Okay - No circuit with the given name exists for the specified device
		}

		return circuitEntity;
	}

	public List<CircuitEntity> findByRack(String rackId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.rack rack WHERE rack.id = :rackId");
		query.setParameter("rackId", rackId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<CircuitEntity> findByDevice(String deviceId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device WHERE device.id = :deviceId");
		query.setParameter("deviceId", deviceId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<CircuitEntity> findByTenant(String tenantId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.tenant tenant WHERE tenant.id = :tenantId");
		query.setParameter("tenantId", tenantId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<CircuitEntity> findByDeviceLocation(String locationId, EntityManager entityManager) {
		// The location is reached through the circuit's device, so circuits without a device never
		// match.
		Query query = entityManager.createQuery("SELECT circuit FROM CircuitEntity circuit JOIN circuit.device device JOIN circuit.device.location location WHERE location.id = :locationId");
		query.setParameter("locationId", locationId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	@Override
	protected Class getType() {
		return CircuitEntity.class;
	}
}
