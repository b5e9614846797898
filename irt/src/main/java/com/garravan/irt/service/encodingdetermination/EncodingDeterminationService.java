/*
 * Stores each organization's encoding determination rules as a JSON payload in the external
 * configuration store and keeps a parsed, sorted copy per organization in the Hazelcast map
 * encodingDeterminationRulesMap. At startup it loads rules for every active organization without
 * overwriting map entries already present. An upload parses and validates the JSON, inserts or
 * updates the stored entry, then reloads and forcibly replaces the map entry. determineEncoding
 * reads only from the map, so new rules reach lookups only through that reload step, while the raw
 * payload can be read back as stored.
 */
package com.garravan.irt.service.encodingdetermination;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.encoding.EncodingDeterminationRule;
import com.garravan.commons.encoding.EncodingDeterminationRulesComparator;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EncodingDeterminationService {

    private static final Logger log = LoggerFactory.getLogger(EncodingDeterminationService.class);

    /**
     * Type token that lets Jackson read the JSON array as a List of EncodingDeterminationRule
     * instead of a list of maps; the anonymous subclass keeps the generic type at runtime.
     */
    private static final TypeReference<List<EncodingDeterminationRule>> ENCODING_DETERMINATION_RULES_TYPE_REFERENCE = new TypeReference<List<EncodingDeterminationRule>>() {
    };

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final OrganizationDao organizationDao;
    private final ObjectMapper jsonObjectMapper;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Uses putIfAbsent, so rules already in the distributed map, for example placed there by
     * another cluster member sharing it, are kept. A stored payload that no longer parses throws
     * ApplicationException out of this method and stops startup.
     */
    @PostConstruct
    public void init() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            reloadEncodingDeterminationRules(organizationId, false);
        }
    }

    /**
     * Parsing and validation come before any write, so a malformed or invalid payload throws and
     * leaves both the stored entry and the map unchanged.
     */
    @Transactional
    public void uploadEncodingDeterminationRules(byte[] payload, String organizationId) {
        log.debug("#uploadEncodingDeterminationRules(byte[] payload, String organizationId): {}", organizationId);
        boolean batchMode = false;

        List<EncodingDeterminationRule> encodingDeterminationRules = parseEncodingDeterminationRules(payload);
        validateEncodingDeterminationRules(encodingDeterminationRules);

        // Reuses the existing entry when one is found, so updates do not add a second rules entry;
        // the stored bytes are the upload as received, not a re-serialized form.
        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getEncodingDeterminationRuleExternalConfigurationStoreEntry(organizationId, false);
        if (externalConfigurationStoreEntry != null) {
            externalConfigurationStoreEntry.setPayload(payload);
            // Size is the byte length of the payload; a 2048-byte upload records 2048.
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.update(externalConfigurationStoreEntry, false);
        } else {
            externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
            externalConfigurationStoreEntry.setOrganizationId(organizationId);
            externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.ENCODING_DETERMINATION_RULES);
            externalConfigurationStoreEntry.setPayload(payload);
            externalConfigurationStoreEntry.setPayloadSize(payload.length);
            externalConfigurationStoreEntryDao.insert(externalConfigurationStoreEntry, false);
        }

        // Forced put is required here, since putIfAbsent would keep the previous rules in the map
        // after an update.
        reloadEncodingDeterminationRules(organizationId, true);
    }

    public byte[] getEncodingDeterminationRulesPayload(String organizationId) {
        log.debug("#getEncodingDeterminationRulesPayload(String organizationId): {}", organizationId);
        boolean batchMode = false;

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getEncodingDeterminationRuleExternalConfigurationStoreEntry(organizationId, false);
        // No stored entry means no rules were uploaded for this organization, and that is reported
        // as an ApplicationException rather than an empty payload.
        if (externalConfigurationStoreEntry == null) {
            throw new ApplicationException("Encoding determination rules are not found!");
        }
        return externalConfigurationStoreEntry.getPayload();
    }

    public String determineEncoding(FileType fileType, String partner, String message, String organizationId, byte[] payload) {
        log.debug("#determineEncoding(FileType fileType, String partner, String message, String organizationId, byte[] payload): {}, {}, {}, {}, ...",
            fileType, partner, message, organizationId);
        // Reads only the cached map, never the store; for an organization with no loaded rules the
        // list passed on is null, and the outcome then depends on
        // EncodingDeterminationRule.determineEncoding.
        IMap<String, List<EncodingDeterminationRule>> encodingDeterminationRulesMap = hazelcastInstance.getMap("encodingDeterminationRulesMap");
        List<EncodingDeterminationRule> encodingDeterminationRules = encodingDeterminationRulesMap.get(organizationId);
        return EncodingDeterminationRule.determineEncoding(encodingDeterminationRules, fileType, partner, message, payload);
    }

    private List<EncodingDeterminationRule> parseEncodingDeterminationRules(byte[] payload) {
        try {
            // A JSON empty array gives an empty list, which passes validation and is stored and
            // cached as an empty rule set.
            return jsonObjectMapper.readValue(payload, ENCODING_DETERMINATION_RULES_TYPE_REFERENCE);
        } catch (IOException ex) {
            log.error("Can't parse Encoding determination rules: ", ex);
            // Jackson parse errors are IOExceptions, so they end up here and are rethrown as
            // unchecked ApplicationException with the short class name and message of the cause.
            throw new ApplicationException(String.format("Can't parse Encoding determination rules: %s", ExceptionUtils.getMessage(ex)));
        }
    }

    private void validateEncodingDeterminationRules(List<EncodingDeterminationRule> encodingDeterminationRules) {
        for (EncodingDeterminationRule encodingDeterminationRule : encodingDeterminationRules) {
            // Each rule checks itself and throws on the first invalid one, which aborts the whole
            // upload before anything is saved.
            encodingDeterminationRule.validateThrowingError();
        }
    }

    private ExternalConfigurationStoreEntry getEncodingDeterminationRuleExternalConfigurationStoreEntry(String organizationId, boolean batchMode) {
        ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        externalConfigurationStoreEntrySearchCriteria.setEntryType(ExternalConfigurationStoreEntryType.ENCODING_DETERMINATION_RULES);
        List<ExternalConfigurationStoreEntry> foundExternalConfigurationStoreEntries = externalConfigurationStoreEntryDao.searchByCriteria(externalConfigurationStoreEntrySearchCriteria, batchMode);
        // isNotEmpty also treats a null result as empty; when several entries match, only the
        // first one returned is used, and no match gives null, which callers read as no rules
        // stored.
        if (CollectionUtils.isNotEmpty(foundExternalConfigurationStoreEntries)) {
            return foundExternalConfigurationStoreEntries.get(0);
        }
        return null;
    }

    private void reloadEncodingDeterminationRules(String organizationId, boolean putToMapForcibly) {
        boolean batchMode = false;

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = getEncodingDeterminationRuleExternalConfigurationStoreEntry(organizationId, false);
        // With no stored entry nothing is written, so any existing map entry for the organization
        // stays as it is.
        if (externalConfigurationStoreEntry != null) {
            List<EncodingDeterminationRule> foundEncodingDeterminationRules = parseEncodingDeterminationRules(externalConfigurationStoreEntry.getPayload());
            // The comparator is reversed, so the cached list is in descending order with the rule
            // the comparator ranks highest first.
            foundEncodingDeterminationRules.sort(EncodingDeterminationRulesComparator.getEncodingDeterminationRulesComparator().reversed());

            IMap<String, List<EncodingDeterminationRule>> encodingDeterminationRulesMap = hazelcastInstance.getMap("encodingDeterminationRulesMap");
            if (putToMapForcibly) {
                encodingDeterminationRulesMap.put(organizationId, foundEncodingDeterminationRules);
                log.debug("{} Encoding determination rules put to the hazelcast map for organization {}", CollectionUtils.size(foundEncodingDeterminationRules), organizationId);
            } else {
                encodingDeterminationRulesMap.putIfAbsent(organizationId, foundEncodingDeterminationRules);
                log.debug("{} Encoding determination rules putIfAbsent to the hazelcast map for organization {}", CollectionUtils.size(foundEncodingDeterminationRules), organizationId);
            }
        }
    }

    public EncodingDeterminationService(
        ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao,
        OrganizationDao organizationDao,
        ObjectMapper jsonObjectMapper,
        HazelcastInstance hazelcastInstance
    ) {
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
        this.organizationDao = organizationDao;
        this.jsonObjectMapper = jsonObjectMapper;
        this.hazelcastInstance = hazelcastInstance;
    }
}
