package com.fendenex.environet.evo.contacts.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.BeanMappingUtils;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Contacts as other objects refer to them: by id, or by name in CSV files.
 */
@Service
public class ContactService {

    public ContactDto convertToDto(ContactEntity contactEntity) {
        if (contactEntity == null) {
            return null;
        }
        ContactDto contactDto = new ContactDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(contactEntity, contactDto);
        contactDto.setName(contactEntity.getName());
        return contactDto;
    }

    /** Contact ids by name, the names compared without case. */
    public CaseInsensitiveMap<String, String> getContactNameToIdMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            CaseInsensitiveMap<String, String> map = new CaseInsensitiveMap<>();
            List<Object[]> rows = em.createQuery("SELECT c.name, c.id FROM ContactEntity c", Object[].class).getResultList();
            for (Object[] row : rows) {
                map.put((String) row[0], (String) row[1]);
            }
            return map;
        });
    }

    /** Sets the id of a contact given by name; an unknown name is refused. */
    public void setContactIdFromNameLookup(ContactDto contactDto, CaseInsensitiveMap<String, String> contactNameToIdMap) {
        if (contactDto == null || contactDto.getId() != null || contactDto.getName() == null) {
            return;
        }
        String id = contactNameToIdMap.get(contactDto.getName());
        if (id == null) {
            throw new InvalidParameterException(MessageKeys.CONTACT_NAME_NOT_FOUND, contactDto.getName());
        }
        contactDto.setId(id);
    }

    /** Refuses a contact reference whose id names no contact. A null contact is allowed. */
    public void validateExists(ContactDto contactDto) {
        if (contactDto == null || contactDto.getId() == null) {
            return;
        }
        boolean exists = HibernateTransactionManager.executeAndReturn(em -> em.find(ContactEntity.class, contactDto.getId()) != null);
        if (!exists) {
            throw new InvalidParameterException(MessageKeys.CONTACT_ID_NOT_FOUND, contactDto.getId());
        }
    }
}
