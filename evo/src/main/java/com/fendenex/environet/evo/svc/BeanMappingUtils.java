/*
 * Static helpers that fill and read the shared base fields of entities and DTOs. Nullable wrapper
 * values become primitives with zero defaults. Audit fields are stamped from the current user
 * principal's name and the clock, and entity base fields are copied onto DTOs. Ids are collected
 * from lists, an entity instance can be built that holds only an id, and one method picks the
 * association value to keep when an update is applied.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class BeanMappingUtils
{
    /**
     * A null wrapper maps to zero, so callers cannot tell a missing value from a real 0.
     */
    public static double toDouble (Double in) { return in == null ? 0.0 : in.doubleValue(); }

    public static long toLong (Long in) { return in == null ? 0 : in.longValue(); }

    public static int toInt (Integer in) { return in == null ? 0 : in.intValue(); }

    /**
     * Gives epoch milliseconds, the same form the audit setters below store; null maps to 0.
     */
    public static long toTime (Date in) { return in == null ? 0 : in.getTime(); }

    /**
     * The entity must not be null; the time is stored as epoch milliseconds from the current
     * clock.
     */
    public static void setDefaultCreatedFields (BaseEntity entity) {
        entity.setCreatedBy(EvoContext.getUserPrincipal().getName());
        entity.setCreatedDateTime(new Date().getTime());
    }

    public static void setDefaultUpdatedFields (BaseEntity entity) {
        entity.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
        entity.setUpdatedDateTime(new Date().getTime());
    }


    /**
     * Copies the common base fields (id, version, created and updated audit fields) from the BaseEntity
     * to the BaseDto.
     *
     * @param entity -
     *            The BaseEntity that values will be served from.
     * @param dto -
     *            The BaseDto that the values will be added to.
     */
    public static void convertBaseEntityToBaseDto (BaseEntity entity, BaseDto dto) {
        // If either argument is null, nothing is copied and no exception is thrown.
        if (entity != null && dto != null) {
            dto.setId(entity.getId());
            dto.setVersion(entity.getVersion());
            dto.setCreatedBy(entity.getCreatedBy());
            // The entity keeps times as epoch milliseconds, so they are wrapped back into Date
            // objects for the DTO.
            dto.setCreatedDateTime(new Date(entity.getCreatedDateTime()));
            dto.setLastUpdatedBy(entity.getLastUpdatedBy());
            dto.setUpdatedDateTime(new Date(entity.getUpdatedDateTime()));

            /*
             * The version was taken directly from the entity, so mark it as already validated.
             */
            dto.setVersionValidated(true);
        }
    }

    /**
     * Always returns a new list, empty for null or empty input; order and duplicates are kept, and
     * ids that isNullOrBlank accepts are skipped.
     */
    public static List<String> getIdsFromBaseDtoList (List<? extends BaseDto> baseDtos) {
        List<String> ids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(baseDtos)) {
            for (BaseDto baseDto : baseDtos) {
                if (!StringUtils.isNullOrBlank(baseDto.getId())) {
                    ids.add(baseDto.getId());
                }
            }
        }
        return ids;
    }

    public static List<String> getIdsFromBaseIdentifierEntityList (List<? extends BaseIdentifierEntity> baseIdentifierEntities) {
        List<String> ids = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(baseIdentifierEntities)) {
            for (BaseIdentifierEntity baseIdentifierEntity : baseIdentifierEntities) {
                if (!StringUtils.isNullOrBlank(baseIdentifierEntity.getId())) {
                    ids.add(baseIdentifierEntity.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Returns null for an id that isNullOrBlank accepts; otherwise returns a fresh instance with
     * only its id set. It needs a public no-argument constructor, and any reflective failure is
     * rethrown as a RuntimeException naming the class.
     */
    public static <T extends BaseIdentifierEntity> T getTransientEntity (Class<T> clazz, String id) {
        T entity = null;
        if (!StringUtils.isNullOrBlank(id)) {
            try {
                entity = clazz.getConstructor().newInstance(); // getting the new instance
                entity.setId(id);
            }
            catch (Exception e) {
                throw new RuntimeException("Cannot create an instance of class '" + clazz.getName() + "'.", e);
            }
        }
        return entity;
    }

    /**
     * Three cases: a null update keeps the existing value, an update with a blank id gives null,
     * and any other update replaces it. For example, existing A with an update whose id is ""
     * gives null.
     */
    public static <T extends BaseDto> T getUpdatedDtoAssociation (T existing, T update) {
        if (update == null) {
            return existing;
        }
        else if (StringUtils.isNullOrBlank(update.getId())) {
            return null;
        }
        else {
            return update;
        }
    }
}
