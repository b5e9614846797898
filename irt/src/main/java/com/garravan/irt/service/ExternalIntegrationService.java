/*
 * Manages external integration records for one organization. Listing and searching go through
 * ExternalIntegrationDao, while create, update and delete go through ExternalIntegrationMapper.
 * Create and update first check that the name is unique within the organization. They then copy
 * the request fields onto the entity through setExternalIntegrationFields, which encrypts a
 * basic-auth password with IrtCipher before the additional data is serialized. Create, update and
 * the listing methods pass their results through ExternalIntegration.replacePasswordByStub. The
 * two-argument searchByCriteria does so only when asked, and initExternalIntegration does not do
 * it at all.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.util.IrtCipher;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExternalIntegrationService {

    private static final Logger log = LoggerFactory.getLogger(ExternalIntegrationService.class);

    private final ExternalIntegrationMapper externalIntegrationMapper;

    private final ExternalIntegrationDao externalIntegrationDao;

    public ExternalIntegrationService(
        ExternalIntegrationMapper externalIntegrationMapper,
        ExternalIntegrationDao externalIntegrationDao
    ) {
        this.externalIntegrationMapper = externalIntegrationMapper;
        this.externalIntegrationDao = externalIntegrationDao;
    }

    /**
     * Lists the organization's integrations with a criteria object that carries only the
     * organization id, and applies the password stub to the whole list before returning it.
     */
    public List<ExternalIntegration> getAllExternalIntegrations(String organizationId) {
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        ExternalIntegration.replacePasswordByStub(externalIntegrations);
        return externalIntegrations;
    }

    /**
     * Always stubs passwords; a caller that needs the password as held in the record must call the
     * two-argument overload with false.
     */
    public List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria) {
        return searchByCriteria(externalIntegrationSearchCriteria, true);
    }

    /**
     * The flag affects only the stub replacement after the query; the DAO call itself always
     * receives false as its second argument.
     */
    public List<ExternalIntegration> searchByCriteria(
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria,
        boolean replacePasswordByStub
    ) {
        List<ExternalIntegration> externalIntegrations = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        if (replacePasswordByStub) {
            ExternalIntegration.replacePasswordByStub(externalIntegrations);
        }
        return externalIntegrations;
    }

    @Transactional
    public ExternalIntegration createExternalIntegration(
        CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest,
        String organizationId,
        String modifiedBy
    ) {
        // The criteria pair the organization id with the requested name, so uniqueness is checked
        // only within the organization, and any hit from the DAO search rejects the create.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        externalIntegrationSearchCriteria.setName(createExternalIntegrationRequest.getName());
        List<ExternalIntegration> externalIntegrationsWithTheSameName = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        if (CollectionUtils.isNotEmpty(externalIntegrationsWithTheSameName)) {
            throw new ApplicationException(String.format("Integration with name %s already exists. The name must be unique", createExternalIntegrationRequest.getName()));
        }
        ExternalIntegration externalIntegration = initExternalIntegration(createExternalIntegrationRequest, organizationId, modifiedBy);
        // The insert runs before replacePasswordByStub touches the object, so the encrypted
        // password is what gets stored while the caller receives the stubbed entity.
        externalIntegrationMapper.insert(externalIntegration);
        ExternalIntegration.replacePasswordByStub(externalIntegration);
        return externalIntegration;
    }

    /**
     * Builds an entity that is not yet saved, carrying the organization id and request fields;
     * nothing is persisted here.
     */
    public ExternalIntegration initExternalIntegration(
        CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest,
        String organizationId,
        String modifiedBy
    ) {
        ExternalIntegration externalIntegration = new ExternalIntegration();
        externalIntegration.setOrganizationId(organizationId);
        setExternalIntegrationFields(createExternalIntegrationRequest, modifiedBy, externalIntegration, false);
        return externalIntegration;
    }

    @Transactional
    public ExternalIntegration updateExternalIntegration(
        String id,
        CreateOrUpdateExternalIntegrationRequest updateExternalIntegrationRequest,
        String organizationId,
        String modifiedBy
    ) {
        // Looking up by id and organization together makes an id from another organization fail
        // with the same not-found error as a missing one.
        ExternalIntegration externalIntegration = externalIntegrationMapper.getByIdAndOrganizationId(id, organizationId);
        if (externalIntegration == null) {
            throw new ApplicationException(String.format("Cannot find Integration by id %s", id));
        }
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(organizationId);
        externalIntegrationSearchCriteria.setName(updateExternalIntegrationRequest.getName());
        List<ExternalIntegration> externalIntegrationsWithTheSameName = externalIntegrationDao.searchByCriteria(externalIntegrationSearchCriteria, false);
        // A single match is allowed only when it is the record being updated, so keeping the same
        // name passes. For example, updating id a to name X finds [a] and continues, while finding
        // [b] throws.
        if (CollectionUtils.size(externalIntegrationsWithTheSameName) == 1) {
            ExternalIntegration externalIntegrationWithTheSameName = externalIntegrationsWithTheSameName.get(0);
            if (!externalIntegrationWithTheSameName.getId().equals(id)) {
                throw new ApplicationException(String.format("Integration with name %s already exists. The name must be unique", updateExternalIntegrationRequest.getName()));
            }
        }
        // Two or more matches always reject the update, whatever ids they carry.
        if (CollectionUtils.size(externalIntegrationsWithTheSameName) > 1) {
            throw new ApplicationException(String.format("Integration with name %s already exists. The name must be unique", updateExternalIntegrationRequest.getName()));
        }
        // Runs on the loaded entity with update true, so a stub password can be resolved from the
        // entity's current data before that data is overwritten.
        setExternalIntegrationFields(updateExternalIntegrationRequest, modifiedBy, externalIntegration, true);
        externalIntegrationMapper.update(externalIntegration);
        ExternalIntegration.replacePasswordByStub(externalIntegration);
        return externalIntegration;
    }

    @Transactional
    public void deleteExternalIntegration(String id, String organizationId) {
        ExternalIntegration externalIntegration = externalIntegrationMapper.getByIdAndOrganizationId(id, organizationId);
        if (externalIntegration == null) {
            throw new ApplicationException(String.format("Cannot find Integration by id %s", id));
        }
        // Deletion is by id only; the organization check above is what confines it to the caller's
        // organization.
        externalIntegrationMapper.deleteById(id);
    }

    /**
     * Copies name, type, modifier and a fresh modification date onto the entity, then rebuilds its
     * additional data from the request's serialized form. Only basic-auth data has its password
     * changed.
     */
    private void setExternalIntegrationFields(
        CreateOrUpdateExternalIntegrationRequest createOrUpdateExternalIntegrationRequest,
        String modifiedBy,
        ExternalIntegration externalIntegration,
        boolean update
    ) {
        externalIntegration.setName(createOrUpdateExternalIntegrationRequest.getName());
        externalIntegration.setIntegrationType(createOrUpdateExternalIntegrationRequest.getIntegrationType());
        externalIntegration.setModifiedBy(modifiedBy);
        externalIntegration.setModificationDate(new Date());

        ExternalIntegration.AdditionalData deserializedAdditionalData =
            ExternalIntegration.deserializeAdditionalData(createOrUpdateExternalIntegrationRequest.getAdditionalData());
        if (deserializedAdditionalData.isBasicAuth()) {
            String password = deserializedAdditionalData.getPassword();
            // on update the stub means the stored password is kept unchanged
            if ("SECURED".equals(password) && update) {
                // This must read the entity's data before setDeserializedAdditionalData below
                // replaces it; read afterwards, it would return the request's stub instead of the
                // stored password.
                password = externalIntegration.getDeserializedAdditionalData().getPassword();
            } else {
                // Any other password is encrypted, and so is the stub itself on create.
                password = IrtCipher.encrypt(password);
            }
            deserializedAdditionalData.setPassword(password);
        }
        externalIntegration.setDeserializedAdditionalData(deserializedAdditionalData);
        // Runs after the new data object is set, so the serialized form carries the encrypted or
        // retained password.
        externalIntegration.serializeAdditionalData();
    }

}
