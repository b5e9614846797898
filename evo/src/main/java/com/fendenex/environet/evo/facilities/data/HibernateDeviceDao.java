/*
 * Queries and bulk-updates device entities and their network configuration with JPQL on an
 * EntityManager the caller passes in. Lookups cover name within a location, location, BACnet
 * object id, rack and IP address per protocol, plus a count of enabled networked devices. Two bulk
 * updates rewrite rows in place: one moves SNMP trap configs off an alarm class, and the other
 * swaps a braced point id placeholder in three text fields. JPA bulk updates go straight to the
 * database and leave entities already loaded in the EntityManager unchanged.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateDeviceDao extends HibernateDao<DeviceEntity> {

	@Override
	public List<DeviceEntity> find(EntityManager entityManager) {
		// The named query runs first and its list is discarded. Only its effect on this
		// EntityManager matters before the inherited find runs.
		entityManager.createNamedQuery("loadAllCollections").setHint("org.hibernate.readOnly", true).getResultList();
		return super.find(entityManager);
	}

	public DeviceEntity findByNameAndLocation(String name, String locationId, EntityManager entityManager) {
		DeviceEntity deviceEntity = null;

		Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.location location WHERE device.name = :name AND location.id = :locationId");
		query.setParameter("name", name);
		query.setParameter("locationId", locationId);

		try {
			// No match leaves null. Several matches throw NonUniqueResultException, which is not
			// caught.
			deviceEntity = (DeviceEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			// No device with the included name and location id exists
		}

		return deviceEntity;
	}

	public List<DeviceEntity> findByLocation(String locationId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.location location WHERE location.id = :locationId");
		query.setParameter("locationId", locationId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<DeviceEntity> findByBacnetObjectId(Integer objectId, EntityManager entityManager) {
		// Only devices whose network config has a BACnet config with this object id match. Every
		// device sharing the id is returned.
		Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.networkConfig network_config JOIN network_config.bacnetConfig bacnet_network_config WHERE bacnet_network_config.objectId = :objectId");
		query.setParameter("objectId", objectId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<DeviceEntity> findByRack(String rackId, EntityManager entityManager) {
		// Without DISTINCT, a device with several circuits in the rack would appear once per
		// circuit. Because the WHERE tests circuit.rack, only devices with at least one circuit in
		// that rack come back.
		Query query = entityManager.createQuery("SELECT DISTINCT device FROM DeviceEntity device LEFT JOIN CircuitEntity circuit ON device.id = circuit.device.id WHERE circuit.rack.id = :rackId");
		query.setParameter("rackId", rackId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<DeviceEntity> findByModbusIp(String ipAddress, EntityManager entityManager) {
		// The protocol is compared with the literal MODBUS, so a device with the same IP under
		// another protocol is left out.
		Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.networkConfig networkConfig WHERE networkConfig.ipAddress = :ipAddress AND networkConfig.networkProtocol = 'MODBUS'");
		query.setParameter("ipAddress", ipAddress);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<DeviceEntity> findByBacnetIp(String ipAddress, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT device FROM DeviceEntity device JOIN device.networkConfig networkConfig WHERE networkConfig.ipAddress = :ipAddress AND networkConfig.networkProtocol = 'BACNET'");
		query.setParameter("ipAddress", ipAddress);

		return query.getResultList();
	}

	public long getEnabledNetworkedDeviceCount(EntityManager em) {
		// A device counts only when it is enabled and linked to a network config.
		Query query = em.createQuery("SELECT count(device) FROM DeviceEntity device WHERE device.enabled = TRUE AND device.networkConfig.id IS NOT NULL");
		Long count = (Long) query.getSingleResult();
		// A null count is turned into 0, so the caller always gets a number.
		return (count != null) ? count : 0;
	}

	public void resetTrapAlarmClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClassForTrap, EntityManager em) {
		// In one statement, every SNMP network config whose trap alarm class is alarmClass is
		// pointed at defaultAlarmClassForTrap. The affected-row count from executeUpdate is
		// dropped.
		Query query = em.createQuery("UPDATE SnmpNetworkConfigEntity snmpConfig SET snmpConfig.trapAlarmClass = :defaultAlarmClass WHERE snmpConfig.trapAlarmClass = :alarmClass");
		query.setParameter("defaultAlarmClass", defaultAlarmClassForTrap);
		query.setParameter("alarmClass", alarmClass);

		query.executeUpdate();
	}

	public void setMetadataByPointId(String pointId, String newValue, EntityManager em) {
		// The point id is wrapped in braces, so p7 becomes {p7}. A field is replaced only when its
		// whole value equals that text, not when it merely contains it.
		String pointIdString = "{" + pointId + "}";

		// Description, model number and serial number each get their own statement and are matched
		// independently. A device may therefore have one, two or all three fields replaced.
		Query query = em.createQuery("UPDATE DeviceEntity device SET device.description = :newValue WHERE device.description = :pointIdString");
		query.setParameter("pointIdString", pointIdString);
		query.setParameter("newValue", newValue);

		query.executeUpdate();

		query = em.createQuery("UPDATE DeviceEntity device SET device.modelNumber = :newValue WHERE device.modelNumber = :pointIdString");
		query.setParameter("pointIdString", pointIdString);
		query.setParameter("newValue", newValue);

		query.executeUpdate();

		query = em.createQuery("UPDATE DeviceEntity device SET device.serialNumber = :newValue WHERE device.serialNumber = :pointIdString");
		query.setParameter("pointIdString", pointIdString);
		query.setParameter("newValue", newValue);

		query.executeUpdate();
	}

	@Override
	protected Class getType() {
		return DeviceEntity.class;
	}
}
