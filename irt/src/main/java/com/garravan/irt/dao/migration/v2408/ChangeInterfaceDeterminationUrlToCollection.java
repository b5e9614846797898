/*
 * Converts the single interfaceDeterminationUrl string in the additionalData of partner directory
 * binary parameter objects into a one-element list of URLs, organization by organization.
 * fetchInterfaceDeterminationObjects narrows the search by registry type and object type in the
 * query, then filters in memory by the parameter id parsed from each name. processForOrganization
 * reads each object's raw JSON to find the old string value, stores it as a list on the
 * deserialized data, re-serializes and updates the object. Objects without that key, or whose
 * value is not a string, are left untouched and not counted.
 */
package com.garravan.irt.dao.migration.v2408;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryParameterNameManagerUtils;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Service
public class ChangeInterfaceDeterminationUrlToCollection extends DataMigration {

    private static final Logger log = LoggerFactory.getLogger(ChangeInterfaceDeterminationUrlToCollection.class);

    private static final String PROPERTY_NAME = "interfaceDeterminationUrlChangedToCollection";

    private final TrackedObjectDao trackedObjectDao;

    public ChangeInterfaceDeterminationUrlToCollection(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
    }

    @Override
    protected String getPropertyName() {
        // Returns the property name handed to the DataMigration base for this migration.
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {

        List<TrackedObject> interfaceDeterminationObjects = fetchInterfaceDeterminationObjects(organizationId, batchMode);
        int counter = 0;
        for (TrackedObject interfaceDeterminationObject : interfaceDeterminationObjects) {
            // The raw additionalData JSON is inspected because there the old scalar form is still
            // visible. A value that is not a String, such as an array, fails the pattern match on
            // the next lines, so the object is skipped.
            JSONObject additionalDataJsonObject = new JSONObject(interfaceDeterminationObject.getAdditionalData());
            if (additionalDataJsonObject.has("interfaceDeterminationUrl")) {
                if (additionalDataJsonObject.get("interfaceDeterminationUrl") instanceof String interfaceDetermination) {
                    interfaceDeterminationObject.getDeserializedAdditionalData()
                        .setInterfaceDeterminationUrls(new ArrayList<>(Collections.singletonList(interfaceDetermination)));
                    // Re-serializing after the setter keeps additionalData in step with the
                    // deserialized change before update persists the object.
                    interfaceDeterminationObject.serializeAdditionalData();
                    trackedObjectDao.update(interfaceDeterminationObject, batchMode);
                    counter++;
                }
            }
        }

        // Counts only converted objects; for example, 5 matching parameters of which 3 hold a
        // string URL log 3.
        log.info("interfaceDeterminationUrl was changed to collection for {} objects", counter);
    }

    /**
     * The search criteria cannot express the parameter id, so that check runs on the returned
     * list.
     */
    private List<TrackedObject> fetchInterfaceDeterminationObjects(String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);

        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.BINARY_PARAMETER));

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .filter(this::isInterfaceDeterminationObject)
            .collect(Collectors.toList());
    }

    /**
     * The parameter id is derived from the object's name, and only the id "interfaceDetermination"
     * qualifies.
     */
    private boolean isInterfaceDeterminationObject(TrackedObject object) {
        String paramId = PartnerDirectoryParameterNameManagerUtils.retrieveParamIdFromName(object.getName());
        return paramId.equals("interfaceDetermination");
    }
}
