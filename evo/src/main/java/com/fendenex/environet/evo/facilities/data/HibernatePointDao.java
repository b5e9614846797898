/*
 * Reads and bulk-updates point entities with JPQL and native SQL on an EntityManager the caller
 * passes in. Points are reached through their collection, and each owner (device, rack, group,
 * tenant or circuit) is matched by joining from that collection. Other members build a name-to-id
 * map for one collection, return the distinct types among given point ids, and move points' alarm
 * or warning class to a default. One member also resolves a collection id from a PointDto's parent
 * type with native SQL. The list reads carry the Hibernate read-only hint.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.data.entity.PointEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointParentType;
import com.fendenex.environet.evo.facilities.svc.PointType;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernatePointDao extends HibernateDao<PointEntity> {

	@Override
	public List<PointEntity> find(EntityManager entityManager) {
		// The named query runs first and its list is discarded. Only its effect on this
		// EntityManager matters before the inherited find returns the points.
		entityManager.createNamedQuery("loadAllCollections").setHint("org.hibernate.readOnly", true).getResultList();
		return super.find(entityManager);
	}

	public CaseInsensitiveMap<String, String> getPointNameToIdMapForCollection(String collectionId, EntityManager entityManager) {
		CaseInsensitiveMap<String, String> pointNameToIdMap = new CaseInsensitiveMap<>();

		Query query = entityManager.createQuery("SELECT point.name, point.id FROM PointEntity point JOIN point.collection collection WHERE collection.id = :collectionId");
		query.setParameter("collectionId", collectionId);

		// Selecting two fields makes each row an Object[] holding the name first and then the id,
		// in the order of the SELECT.
		List<Object[]> results = query.getResultList();
		if (results != null) {
			for (Object[] result : results) {
				// When a later row's name counts as the same key in this map, its id replaces the
				// earlier entry's.
				pointNameToIdMap.put((String) result[0], (String) result[1]);
			}
		}

		return pointNameToIdMap;
	}

	public void resetAlarmClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager entityManager) {
		// This bulk update does not touch points already loaded in the EntityManager. Warning
		// classes are reset by resetWarningClass, so a caller reassigning both classes must call
		// both methods.
		Query query = entityManager.createQuery("UPDATE PointEntity SET alarmClass = :defaultAlarmClass WHERE alarmClass = :alarmClass");
		query.setParameter("defaultAlarmClass", defaultAlarmClass);
		query.setParameter("alarmClass", alarmClass);

		query.executeUpdate();
	}

	public void resetWarningClass(AlarmClassEntity alarmClass, AlarmClassEntity defaultAlarmClass, EntityManager entityManager) {
		// Same bulk reassignment as resetAlarmClass, but applied to the warningClass field.
		Query query = entityManager.createQuery("UPDATE PointEntity SET warningClass = :defaultAlarmClass WHERE warningClass = :alarmClass");
		query.setParameter("defaultAlarmClass", defaultAlarmClass);
		query.setParameter("alarmClass", alarmClass);

		query.executeUpdate();
	}

	public List<PointEntity> findByDevice(String deviceId, EntityManager entityManager) {
		// Matches through collection.device, unlike findCircuitPointsByDevice, which goes through
		// collection.circuit.device.
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point JOIN point.collection collection JOIN collection.device device WHERE device.id = :deviceId");
		query.setParameter("deviceId", deviceId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointEntity> findByRack(String rackId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point JOIN point.collection collection JOIN collection.rack rack WHERE rack.id = :rackId");
		query.setParameter("rackId", rackId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointEntity> findByGroup(String groupId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point JOIN point.collection collection JOIN collection.group g WHERE g.id = :groupId");
		query.setParameter("groupId", groupId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointType> getDistinctPointTypes(List<String> ids, EntityManager entityManager) {
		// DISTINCT leaves one entry per type, however many of the given points share it. Ids that
		// match no point add nothing.
		Query query = entityManager.createQuery("SELECT distinct point.type FROM PointEntity point WHERE point.id in :ids");
		query.setParameter("ids", ids);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointEntity> findByTenant(String tenantId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point JOIN point.collection collection JOIN collection.tenant t WHERE t.id = :tenantId");
		query.setParameter("tenantId", tenantId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointEntity> findByCollection(List<String> collectionIds, EntityManager entityManager) {
		// Takes several collection ids at once and returns the points of all of them in one list.
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point WHERE point.collection.id in :collectionIds");
		query.setParameter("collectionIds", collectionIds);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public List<PointEntity> findCircuitPointsByDevice(String deviceId, EntityManager entityManager) {
		// Reaches the device through the collection's circuit, so only points owned by that
		// device's circuits match.
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point JOIN point.collection collection JOIN collection.circuit circuit JOIN circuit.device device WHERE device.id = :deviceId");
		query.setParameter("deviceId", deviceId);
		query.setHint("org.hibernate.readOnly", true);

		return query.getResultList();
	}

	public PointEntity findByNameAndCollection(String name, String collectionId, EntityManager entityManager) {
		Query query = entityManager.createQuery("SELECT point FROM PointEntity point WHERE point.name = :name AND point.collection.id = :collectionId");
		query.setParameter("name", name);
		query.setParameter("collectionId", collectionId);
		PointEntity pointEntity = null;

		try {
			// No match leaves null. Several points with this name in one collection throw
			// NonUniqueResultException.
			pointEntity = (PointEntity) query.getSingleResult();
		} catch (NoResultException noResultException) {
			// No PointEntity with the given name and collection id exists
		}

		return pointEntity;
	}

	public String findCollectionIdByEntityName(String entityName, PointDto pointDto, EntityManager entityManager) {
		Query query = null;
		// A null parent type makes the switch throw NullPointerException.
		PointParentType pointParentType = pointDto.getPointParentType();

		// Each parent type queries its own table and key. Circuits are matched by name and device
		// id, devices and racks by name and location id, tenants by name alone, and groups by id,
		// where entityName is not used.
		switch (pointParentType) {
		case CIRCUIT:
			query = entityManager.createNativeQuery("SELECT collection_id FROM circuit WHERE name = :entityName AND device_id= :deviceId");
			query.setParameter("entityName", entityName);
			query.setParameter("deviceId", pointDto.getDevice().getId());
			break;
		case DEVICE:
			query = entityManager.createNativeQuery("SELECT collection_id FROM device WHERE name = :entityName AND location_id = :locationId");
			query.setParameter("entityName", entityName);
			query.setParameter("locationId", pointDto.getLocation().getId());
			break;
		case RACK:
			query = entityManager.createNativeQuery("SELECT collection_id FROM rack WHERE name = :entityName AND location_id = :locationId");
			query.setParameter("entityName", entityName);
			query.setParameter("locationId", pointDto.getLocation().getId());
			break;
		case GROUP:
			// "group" is a reserved keyword in MySQL, which requires this mess
			// of quotes
			query = entityManager.createNativeQuery("SELECT collection_id FROM `group` WHERE id = :groupId");
			query.setParameter("groupId", pointDto.getGroup().getId());
			break;
		case TENANT:
			query = entityManager.createNativeQuery("SELECT collection_id FROM tenant WHERE name = :entityName");
			query.setParameter("entityName", entityName);
			break;
		// Any other parent type leaves query null, so the call below throws NullPointerException.
		default:
			break;
		}

		// The native result is cast to String. No row throws NoResultException and several rows
		// throw NonUniqueResultException; neither is caught here.
		return (String) query.getSingleResult();
	}

	@Override
	protected Class getType() {
		return PointEntity.class;
	}
}
