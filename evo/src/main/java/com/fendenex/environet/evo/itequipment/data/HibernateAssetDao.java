/*
 * Runs JPQL lookups for asset entities that sit in no enclosure, on the EntityManager the caller
 * passes in; getType tells the HibernateDao base which entity class it serves.
 */
package com.fendenex.environet.evo.itequipment.data;

import com.fendenex.environet.evo.data.HibernateDao;
import com.fendenex.environet.evo.itequipment.data.entity.AssetEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class HibernateAssetDao extends HibernateDao<AssetEntity> {

    /** The asset with the name that sits in no enclosure, or null. */
    public AssetEntity findByNameNoParent(String name, EntityManager em) {
        List<AssetEntity> assets = em.createQuery("SELECT a FROM AssetEntity a WHERE a.name = :name AND a.enclosure IS NULL", AssetEntity.class)
                .setParameter("name", name).getResultList();
        // Several assets can match; the first one in the unordered result is returned.
        return assets.isEmpty() ? null : assets.get(0);
    }

    /** Which of the names belong to assets that sit in no enclosure. */
    public List<String> getNamesNoParent(List<String> names, EntityManager em) {
        // Null or empty input returns a new empty list without running an IN query over an empty
        // collection.
        if (names == null || names.isEmpty()) {
            return new ArrayList<>();
        }
        // Names with no matching asset are absent from the result, and a name shared by several
        // assets appears once per asset.
        return em.createQuery("SELECT a.name FROM AssetEntity a WHERE a.name IN :names AND a.enclosure IS NULL", String.class)
                .setParameter("names", names).getResultList();
    }

    @Override
    protected Class getType() {
        return AssetEntity.class;
    }
}
