package com.fendenex.environet.evo.data;

import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * Runs work in a JPA transaction on an entity manager of the application's EntityManagerFactory.
 * A call made while the thread already has a transaction joins it: only the outermost call commits
 * or rolls back.
 */
public final class HibernateTransactionManager {

    /** The persistence unit used when no factory was set. */
    public static final String PERSISTENCE_UNIT = "evo";

    private static volatile EntityManagerFactory entityManagerFactory;

    private static final ThreadLocal<EntityManager> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private HibernateTransactionManager() {
    }

    public static void setEntityManagerFactory(EntityManagerFactory factory) {
        entityManagerFactory = factory;
    }

    public static EntityManagerFactory getEntityManagerFactory() {
        if (entityManagerFactory == null) {
            synchronized (HibernateTransactionManager.class) {
                if (entityManagerFactory == null) {
                    entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT);
                }
            }
        }
        return entityManagerFactory;
    }

    public static void shutdown() {
        EntityManagerFactory factory = entityManagerFactory;
        entityManagerFactory = null;
        if (factory != null && factory.isOpen()) {
            factory.close();
        }
    }

    /**
     * Begins a transaction (or joins the thread's open one) and returns its entity manager.
     */
    public static EntityManager startTransaction() {
        EntityManager em = CURRENT.get();
        if (em == null || !em.isOpen()) {
            em = getEntityManagerFactory().createEntityManager();
            try {
                em.getTransaction().begin();
            } catch (RuntimeException | Error t) {
                close(em);
                throw t;
            }
            CURRENT.set(em);
            DEPTH.set(0);
        }
        DEPTH.set(DEPTH.get() + 1);
        return em;
    }

    /**
     * Ends one level of the transaction; the outermost level commits and closes the entity manager.
     */
    public static void commitTransaction(EntityManager em) {
        if (em == null) {
            return;
        }
        if (leave(em)) {
            try {
                EntityTransaction tx = em.getTransaction();
                if (tx.isActive()) {
                    if (tx.getRollbackOnly()) {
                        tx.rollback();
                    } else {
                        tx.commit();
                    }
                }
            } finally {
                close(em);
            }
        }
    }

    /**
     * Rolls back: an inner level marks the transaction rollback-only, the outermost rolls it back
     * and closes the entity manager. A null entity manager (the start failed) is ignored.
     */
    public static void rollbackTransaction(EntityManager em) {
        if (em == null) {
            return;
        }
        boolean outermost = leave(em);
        try {
            EntityTransaction tx = em.isOpen() ? em.getTransaction() : null;
            if (tx != null && tx.isActive()) {
                if (outermost) {
                    tx.rollback();
                } else {
                    tx.setRollbackOnly();
                }
            }
        } finally {
            if (outermost) {
                close(em);
            }
        }
    }

    public static void execute(Consumer<EntityManager> work) {
        executeAndReturn(em -> {
            work.accept(em);
            return null;
        });
    }

    public static <T> T executeAndReturn(Function<EntityManager, T> work) {
        EntityManager em = null;
        try {
            em = startTransaction();
            T result = work.apply(em);
            commitTransaction(em);
            return result;
        } catch (RuntimeException | Error t) {
            rollbackTransaction(em);
            throw t;
        }
    }

    /** True when this was the outermost level. */
    private static boolean leave(EntityManager em) {
        if (CURRENT.get() != em) {
            return true;
        }
        int depth = DEPTH.get() - 1;
        DEPTH.set(Math.max(depth, 0));
        return depth <= 0;
    }

    private static void close(EntityManager em) {
        if (CURRENT.get() == em) {
            CURRENT.remove();
            DEPTH.remove();
        }
        if (em.isOpen()) {
            em.close();
        }
    }
}
