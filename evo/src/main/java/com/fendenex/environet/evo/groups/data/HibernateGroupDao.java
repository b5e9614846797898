/*
 * Queries GroupEntity rows through an EntityManager the caller supplies, so each method runs
 * within whatever context the caller opened. Lookups cover all groups, root groups (those with no
 * parent), a default root, and existence checks by name or tree membership. Two variants fetch
 * devices or racks eagerly. loadRootGroupTree walks the child collections recursively so they are
 * loaded while the EntityManager is still open.
 */
package com.fendenex.environet.evo.groups.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;

import java.util.List;

import javax.persistence.EntityManager;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

@Repository
public class HibernateGroupDao extends HibernateDao<GroupEntity> {

    public List<GroupEntity> getAllGroups(EntityManager em) {
        return em.createQuery("SELECT g FROM GroupEntity g", GroupEntity.class).getResultList();
    }

    /** All groups with their devices loaded. */
    public List<GroupEntity> findAndLoadDevices(EntityManager em) {
        // DISTINCT removes the duplicate group rows that the join fetch yields, one per device.
        // LEFT keeps groups that have no devices.
        return em.createQuery("SELECT DISTINCT g FROM GroupEntity g LEFT JOIN FETCH g.devices", GroupEntity.class).getResultList();
    }

    /** All groups with their racks loaded. */
    public List<GroupEntity> findAndLoadRacks(EntityManager em) {
        return em.createQuery("SELECT DISTINCT g FROM GroupEntity g LEFT JOIN FETCH g.racks", GroupEntity.class).getResultList();
    }

    /** The root group marked as default, or null. */
    public GroupEntity findDefaultRootGroup(EntityManager em) {
        List<GroupEntity> groups = em.createQuery("SELECT g FROM GroupEntity g WHERE g.parentGroup IS NULL AND g.defaultRootGroup = TRUE", GroupEntity.class)
                .getResultList();
        // If several roots are flagged as default, the first row returned wins. The query has no
        // ORDER BY, so which one that is is not fixed.
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** The first root group in root group order, or null. */
    public GroupEntity findFirstRootGroup(EntityManager em) {
        List<GroupEntity> groups = findRootGroups(em);
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** The root groups in root group order. */
    public List<GroupEntity> findRootGroups(EntityManager em) {
        return em.createQuery("SELECT g FROM GroupEntity g WHERE g.parentGroup IS NULL ORDER BY g.rootGroupOrder", GroupEntity.class)
                .getResultList();
    }

    /** Loads the whole tree under the root group into the persistence context. */
    public GroupEntity loadRootGroupTree(String rootGroupId, EntityManager em) {
        GroupEntity root = em.find(GroupEntity.class, rootGroupId);
        if (root != null) {
            // Only child groups are initialized; the groups' other lazy associations stay as they
            // are.
            loadChildren(root);
        }
        return root;
    }

    private void loadChildren(GroupEntity group) {
        // The collection is initialized before it is iterated, so the lazy children load while the
        // EntityManager is open. The recursion is as deep as the tree.
        Hibernate.initialize(group.getChildGroups());
        if (group.getChildGroups() != null) {
            for (GroupEntity child : group.getChildGroups()) {
                loadChildren(child);
            }
        }
    }

    /**
     * The name is compared as the database compares it. Only root groups count, so a child group
     * with the same name does not.
     */
    public boolean existsRootByName(String name, EntityManager em) {
        Long count = em.createQuery("SELECT count(g) FROM GroupEntity g WHERE g.parentGroup IS NULL AND g.name = :name", Long.class)
                .setParameter("name", name).getSingleResult();
        return count != null && count > 0;
    }

    /** True when the group belongs to the tree of the root group (or is that root). */
    public boolean existsGroupInRootTree(String groupId, String rootGroupId, EntityManager em) {
        // A group is in the tree when it is the root itself or its rootGroup points to the root. A
        // group from another tree gives a count of 0.
        Long count = em.createQuery("SELECT count(g) FROM GroupEntity g WHERE g.id = :groupId AND (g.id = :rootId OR g.rootGroup.id = :rootId)", Long.class)
                .setParameter("groupId", groupId).setParameter("rootId", rootGroupId).getSingleResult();
        return count != null && count > 0;
    }

    public boolean existsGroupByNameInParent(String name, String parentGroupId, EntityManager em) {
        Long count = em.createQuery("SELECT count(g) FROM GroupEntity g WHERE g.name = :name AND g.parentGroup.id = :parentId", Long.class)
                .setParameter("name", name).setParameter("parentId", parentGroupId).getSingleResult();
        return count != null && count > 0;
    }

    @Override
    protected Class getType() {
        return GroupEntity.class;
    }
}
