package com.fendenex.environet.evo.data;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.MultiIdentifierLoadAccess;
import org.hibernate.Session;

/**
 * Generic data access over one entity class; every method works inside the entity manager passed
 * by the caller.
 */
public abstract class HibernateDao<T> {

    public boolean existsById(String id, EntityManager em) {
        if(id == null) {
            return false;
        }

        // The query uses the class's simple name, so it relies on the entity name matching that
        // name.
        Query query = em.createQuery("SELECT count(t) FROM " + getType().getSimpleName() + " t WHERE t.id = :id");
        query.setParameter("id", id);
        Long count = (Long) query.getSingleResult();

        return count != null && count > 0;
    }

    public T create(T o, EntityManager em) {
        em.persist(o);

        return o;
    }

    public List<T> find(EntityManager em) {
        // Loaded read-only, so changes made to the returned entities are not flushed.
        List<T> oList = em.createQuery("Select t from " + getType().getSimpleName() + " t").setHint("org.hibernate.readOnly", true)
                .getResultList();

        if(oList != null) {
            for(T o :oList) {
                initialize(o);
            }
        }

        return oList;
    }

    public List<T> findByIdList(List<String> ids, EntityManager em) {
        // An empty or null id list returns null, not an empty list.
        if(CollectionUtils.isEmpty(ids)) {
            return null;
        }

        Session session = em.unwrap(Session.class);
        // The previous flag is restored after the load, so later loads in the same session keep it.
        boolean wasDefaultReadOnly = session.isDefaultReadOnly();
        session.setDefaultReadOnly(true);

        List<T> oList;
        try {
            MultiIdentifierLoadAccess<T> multiLoadAccess = session.byMultipleIds(getType());
            oList = multiLoadAccess.multiLoad(ids);
        } finally {
            session.setDefaultReadOnly(wasDefaultReadOnly);
        }

        if(oList != null) {
            for(T o :oList) {
                initialize(o);
            }
        }

        return oList;
    }

    public T findById(String id, EntityManager em) {
        if(id == null) {
            return null;
        }

        // Unchecked cast, because getType returns a raw Class.
        T o = (T) em.find(getType(), id);

        if(o != null) {
            this.initialize(o);
        }

        return o;
    }

    public void update(T o, EntityManager em) {
        em.merge(o);
    }

    public T updateAndReturn(T o, EntityManager em) {
        return em.merge(o);
    }

    /**
     * A null or unknown id is ignored quietly; beforeDelete runs only when the entity exists.
     */
    public void delete(String id, EntityManager em) {
        if(id == null) {
            return;
        }

        T o = (T) em.find(getType(), id);

        if(o != null) {
            beforeDelete(o, em);
            em.remove(o);
        }
    }

    /**
     * Gets the entity class type.
     * @return The entity type.
     */
    protected abstract Class getType();

    /**
     * Optional method that can be implemented to do a get all to get other data so that is available when this entity is returned up stream.
     * @param o
     */
    protected void initialize(T o) {

    }

    /**
     * Optional hook called before an entity is removed.
     * @param o
     * @param em
     */
    protected void beforeDelete(T o, EntityManager em) {

    }
}
