/*
 * Looks up a group's view set by the group id, using the caller's EntityManager.
 */
package com.fendenex.environet.evo.groups.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateGroupViewSetDao extends HibernateDao<GroupViewSetEntity> {

    /** The view set of the group, or null. */
    public GroupViewSetEntity findByGroupId(String groupId, EntityManager em) {
        List<GroupViewSetEntity> sets = em.createQuery("SELECT s FROM GroupViewSetEntity s WHERE s.group.id = :groupId", GroupViewSetEntity.class)
                .setParameter("groupId", groupId).getResultList();
        // Returns the first match if several sets exist for one group, or null when there are
        // none. Using getResultList avoids the exception getSingleResult throws when there are no
        // rows.
        return sets.isEmpty() ? null : sets.get(0);
    }

    @Override
    protected Class getType() {
        return GroupViewSetEntity.class;
    }
}
