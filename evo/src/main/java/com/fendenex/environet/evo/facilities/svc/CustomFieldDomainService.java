package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The custom field names defined for each kind of object (the custom field domain), kept in the
 * table custom_field_domain (domain_type, name).
 */
@Service
public class CustomFieldDomainService {

    /** The names defined for the type, sorted. */
    public List<String> getDomainNames(CustomFieldDomainType domainType) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<String> names = new ArrayList<>();
            for (Object name : em.createNativeQuery("SELECT name FROM custom_field_domain WHERE domain_type = ?1 ORDER BY name")
                    .setParameter(1, domainType.name()).getResultList()) {
                names.add(name.toString());
            }
            return names;
        });
    }
}
