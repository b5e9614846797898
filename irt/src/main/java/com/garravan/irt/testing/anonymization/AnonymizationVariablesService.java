/*
 * Stores and reads an organization's anonymization variables as a text payload in the external
 * configuration store. The payload is found through a per-organization property named
 * "anonymizationVariablesPayloadId", whose value is the store entry id. Reads go through the DAO
 * wrappers with a batchMode flag, while uploads use the mappers inside a transaction and replace
 * any previous entry and property with a new pair. The map-based upload validates entries,
 * serializes them and delegates to the byte-based upload, so both write paths share one storage
 * routine.
 */
package com.garravan.irt.testing.anonymization;

import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AnonymizationVariablesService {

    private static final Logger log = LoggerFactory.getLogger(AnonymizationVariablesService.class);

    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;
    private final PropertyMapper propertyMapper;
    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final PropertyDao propertyDao;

    /**
     * Returns null rather than an empty map when nothing is stored, so callers must handle null;
     * otherwise the raw payload is parsed by IrtUtils.
     */
    public Map<String, String> getAnonymizationVariables(String organizationId, boolean batchMode) {
        log.debug("#getAnonymizationVariables(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);

        byte[] payload = getAnonymizationVariablesFile(organizationId, batchMode);
        if (payload == null) {
            return null;
        }

        return IrtUtils.parseAnonymizationVariables(payload);
    }

    public byte[] getAnonymizationVariablesFile(String organizationId, boolean batchMode) {
        log.debug("#getAnonymizationVariablesFile(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);

        // Two lookups: the property yields the store entry id, and the entry yields the bytes; a
        // missing property or a missing entry both give null.
        Property anonymizationVariablesProperty = propertyDao.getByOrganizationIdAndName(organizationId, "anonymizationVariablesPayloadId", batchMode);
        if (anonymizationVariablesProperty == null) {
            return null;
        }

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntryDao.getById(anonymizationVariablesProperty.getValue(), batchMode);

        if (externalConfigurationStoreEntry == null) {
            return null;
        }

        return externalConfigurationStoreEntry.getPayload();
    }

    @Transactional
    public void uploadAnonymizationVariables(String organizationId, byte[] anonymizationVariablesFile) {
        log.debug("uploadAnonymizationVariables(String organizationId, byte[] anonymizationVariablesFile): {}", organizationId);

        // Read before branching because both branches first remove an existing entry and property.
        Property anonymizationVariablesProperty = propertyMapper.getByOrganizationIdAndName(organizationId, "anonymizationVariablesPayloadId");
        // A null or zero-length file means clear: the existing entry and property are deleted and
        // nothing new is written; with no property stored this does nothing.
        if (anonymizationVariablesFile == null || anonymizationVariablesFile.length == 0) {
            if (anonymizationVariablesProperty != null) {
                externalConfigurationStoreEntryMapper.deleteById(anonymizationVariablesProperty.getValue());
                propertyMapper.deleteByOrganizationIdAndName(organizationId, "anonymizationVariablesPayloadId");
            }
        } else {
            // Parsing the upload and re-serializing the parsed map stores a normalized
            // "name;value" line form rather than the uploaded bytes as given.
            Map<String, String> anonymizationVariables = IrtUtils.parseAnonymizationVariables(anonymizationVariablesFile);
            log.debug("Anonymization variables were parsed successfully! {}", anonymizationVariables);

            byte[] updatedPayload = anonymizationVariablesToBytes(anonymizationVariables);

            if (anonymizationVariablesProperty != null) {
                externalConfigurationStoreEntryMapper.deleteById(anonymizationVariablesProperty.getValue());
                propertyMapper.deleteByOrganizationIdAndName(organizationId, "anonymizationVariablesPayloadId");
            }

            // The entry is inserted before the property because the property's value is the
            // entry's id, read from the entry after the insert.
            ExternalConfigurationStoreEntry externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.ANONYMIZATION_VARIABLES);
            externalConfigurationStoreEntry.setPayload(updatedPayload);
            externalConfigurationStoreEntry.setPayloadSize(updatedPayload.length);

            externalConfigurationStoreEntryMapper.insert(externalConfigurationStoreEntry);

            Property property = new Property();
            property.setName("anonymizationVariablesPayloadId");
            property.setOrganizationId(organizationId);
            property.setValue(externalConfigurationStoreEntry.getId());
            propertyMapper.insert(property);
        }
    }

    @Transactional
    public void uploadAnonymizationVariables(Map<String, String> anonymizationVariables, String organizationId) {
        // All entries are checked before anything is written, so one blank name or null value
        // rejects the whole map with IllegalArgumentException.
        for (Map.Entry<String, String> anonymizationVariable : anonymizationVariables.entrySet()) {
            if (StringUtils.isBlank(anonymizationVariable.getKey())) {
                throw new IllegalArgumentException("Variable name must be not blank!");
            }

            if (anonymizationVariable.getValue() == null) {
                throw new IllegalArgumentException("Variable value must be not null!");
            }
        }

        // An empty map serializes to zero bytes, which the byte-based upload treats as clearing
        // the stored variables.
        byte[] payload = anonymizationVariablesToBytes(anonymizationVariables);

        // This call goes directly to this instance, so it runs within this method's transaction.
        uploadAnonymizationVariables(organizationId, payload);
    }

    /**
     * Writes one "name;value" line per entry, each ending with a newline, in the map's iteration
     * order, e.g. {A=x, B=y} becomes "A;x\nB;y\n"; getBytes() uses the platform default charset.
     */
    private byte[] anonymizationVariablesToBytes(Map<String, String> anonymizationVariables) {
        byte[] payload;
        if (CollectionUtils.isEmpty(anonymizationVariables.entrySet())) {
            payload = "".getBytes();
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, String> anonymizationVariablesEntry : anonymizationVariables.entrySet()) {
                stringBuilder.append(anonymizationVariablesEntry.getKey())
                    .append(";")
                    .append(anonymizationVariablesEntry.getValue())
                    .append("\n");
            }
            String calculatedAnonymizationVariables = stringBuilder.toString();
            log.debug("calculatedAnonymizationVariables = {}", calculatedAnonymizationVariables);
            payload = calculatedAnonymizationVariables.getBytes();
        }

        return payload;
    }
}
