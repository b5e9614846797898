/*
 * Looks up alarm class entities by name with JPQL on an EntityManager the caller passes in. The
 * NoResultException from getSingleResult becomes false or null. getType binds the inherited
 * generic DAO to AlarmClassEntity.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateAlarmClassDao extends HibernateDao<AlarmClassEntity> {

	public boolean isDuplicateName(String name, String id, EntityManager entityManager) {
		// True when another alarm class uses the name, and the row with this id is excluded from
		// the check. A null id becomes an empty string because <> against NULL matches no row in
		// SQL, which would always report no duplicate.
		if (id == null) {
			id = "";
		}

		Query query = entityManager.createQuery("SELECT alarmClass FROM AlarmClassEntity alarmClass WHERE alarmClass.name = :name AND alarmClass.id <> :id");
		query.setParameter("name", name);
		query.setParameter("id", id);
		AlarmClassEntity alarmClassEntity = null;

		try {
			// If two or more other rows share the name, getSingleResult throws
			// NonUniqueResultException, and nothing here catches it.
			alarmClassEntity = (AlarmClassEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			// Okay - No alarm class with the included name exists
		}

		return alarmClassEntity != null;
	}

	public AlarmClassEntity findByName(String name, EntityManager entityManager) {
		AlarmClassEntity alarmClassEntity = null;
		Query query = entityManager.createQuery("SELECT alarmClass FROM AlarmClassEntity alarmClass WHERE alarmClass.name = :name");
		query.setParameter("name", name);

		try {
			alarmClassEntity = (AlarmClassEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			// Okay - No alarm class with the included name exists
		}

		return alarmClassEntity;
	}

	@Override
	protected Class getType() {
		return AlarmClassEntity.class;
	}
}
