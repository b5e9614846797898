package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.stereotype.Service;

/**
 * Locations (sites) as other objects refer to them: by id, or by name in CSV files.
 */
@Service
public class LocationService {

    /** The location as a DTO; minimal data is its id and name, which is all a location has. */
    public LocationDto convertToDto(LocationEntity locationEntity, boolean getMinimalData) {
        if (locationEntity == null) {
            return null;
        }
        LocationDto locationDto = new LocationDto();
        locationDto.setId(locationEntity.getId());
        locationDto.setName(locationEntity.getName());
        return locationDto;
    }

    public LocationEntity getLocationEntityById(String locationId, EntityManager em) {
        return locationId == null ? null : em.find(LocationEntity.class, locationId);
    }

    public boolean locationExists(String locationId) {
        return locationId != null
                && HibernateTransactionManager.executeAndReturn(em -> em.find(LocationEntity.class, locationId) != null);
    }

    /** Location ids by name, the names compared without case. */
    public CaseInsensitiveMap<String, String> getLocationNameToIdMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            CaseInsensitiveMap<String, String> map = new CaseInsensitiveMap<>();
            List<Object[]> rows = em.createQuery("SELECT l.name, l.id FROM LocationEntity l", Object[].class).getResultList();
            for (Object[] row : rows) {
                map.put((String) row[0], (String) row[1]);
            }
            return map;
        });
    }

    /** Sets the id of a location given by name; an unknown name is refused, an empty one (no site) left. */
    public void setLocationIdFromNameLookup(LocationDto locationDto, CaseInsensitiveMap<String, String> locationNameToIdMap) {
        if (locationDto == null || locationDto.getId() != null || locationDto.getName() == null || locationDto.getName().isBlank()) {
            return;
        }
        String id = locationNameToIdMap.get(locationDto.getName());
        if (id == null) {
            throw new InvalidParameterException(MessageKeys.SITE_NAME_NOT_FOUND, locationDto.getName());
        }
        locationDto.setId(id);
    }
}
