/*
 * Stores and edits one scenario mapping table per organization: the serialized table is the
 * payload of an external configuration store entry, and an organization property named
 * scenarioMappingPayloadId holds that entry's id. Reads follow the property to the entry. The
 * write paths end in uploadMapping(String, byte[]), which parses the file, trims values,
 * reconciles overlapping rows, fills blank cells and rejects rows with at most one non-empty cell.
 * It then serializes the table as semicolon-separated text with sorted columns and replaces the
 * old entry and property. mergeMappings splits existing rows that share only one side with a new
 * agent/test pair before rebuilding the table.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.facade.ScenarioMappingServiceFacade;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingTable;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.PropertyMapper;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScenarioMappingService implements ScenarioMappingServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(ScenarioMappingService.class);

    /**
     * Deletes and inserts the store entries that hold serialized mapping payloads during uploads.
     */
    private final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper;

    /**
     * Looks up, deletes and inserts the scenarioMappingPayloadId property during uploads.
     */
    private final PropertyMapper propertyMapper;

    /**
     * Read-side lookup used by getScenarioMappingFile, taking the batchMode flag.
     */
    private final PropertyDao propertyDao;

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;

    /**
     * Parses the payload from getScenarioMappingFile into a ScenarioMapping and returns null when
     * nothing is stored, so callers such as mergeMappings must handle null.
     */
    @Override
    public ScenarioMapping getScenarioMapping(String organizationId, boolean batchMode) {
        log.debug("#getScenarioMapping(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);
        byte[] payload = getScenarioMappingFile(organizationId, batchMode);
        if (payload == null) {
            return null;
        }
        return new ScenarioMapping(payload);
    }

    /**
     * Resolves the organization's scenarioMappingPayloadId property, uses its value as the store
     * entry id and returns that entry's raw payload. Returns null when either the property or the
     * entry is absent. batchMode is only passed through to both DAO lookups.
     */
    @Override
    public byte[] getScenarioMappingFile(String organizationId, boolean batchMode) {
        log.debug("#getScenarioMappingFile(String organizationId, boolean batchMode): {}, {}", organizationId, batchMode);

        Property scenarioMappingProperty = propertyDao.getByOrganizationIdAndName(organizationId, "scenarioMappingPayloadId", batchMode);

        if (scenarioMappingProperty == null) {
            return null;
        }

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = externalConfigurationStoreEntryDao.getById(scenarioMappingProperty.getValue(), batchMode);

        if (externalConfigurationStoreEntry == null) {
            return null;
        }

        return externalConfigurationStoreEntry.getPayload();
    }

    /**
     * Replaces the organization's mapping inside one Spring transaction. A null or zero-length
     * file deletes the existing entry and property, if any, and stores nothing. Otherwise
     * validation runs before any delete, so an IllegalArgumentException from it leaves the stored
     * mapping in place.
     */
    @Transactional
    @Override
    public void uploadMapping(String organizationId, byte[] mappingFile) {
        log.debug("#uploadMapping(String organizationId, byte[] mappingFile): {}", organizationId);
        // Looked up before the empty check because both branches delete the entry this property
        // points to.
        Property scenarioMappingProperty = propertyMapper.getByOrganizationIdAndName(organizationId, "scenarioMappingPayloadId");

        if (mappingFile == null || mappingFile.length == 0) {
            if (scenarioMappingProperty != null) {
                externalConfigurationStoreEntryMapper.deleteById(scenarioMappingProperty.getValue());
                propertyMapper.deleteByOrganizationIdAndName(organizationId, "scenarioMappingPayloadId");
            }
            return;
        }

        ScenarioMapping scenarioMapping = new ScenarioMapping(mappingFile);
        log.debug("Scenario mapping configuration was parsed successfully! {}", scenarioMapping);
        ScenarioMappingTable scenarioMappingTable = scenarioMapping.toTable();
        validateAndUpdateScenarioMappingTable(scenarioMappingTable);
        // The stored payload is the re-serialized, cleaned table rather than the uploaded bytes,
        // so columns come out sorted and trailing "||" markers are gone.
        byte[] updatedPayload = scenarioMappingTableToBytes(scenarioMappingTable);

        // The old entry and property are removed first so that lookups by organization and this
        // name find only the new pair.
        if (scenarioMappingProperty != null) {
            externalConfigurationStoreEntryMapper.deleteById(scenarioMappingProperty.getValue());
            propertyMapper.deleteByOrganizationIdAndName(organizationId, "scenarioMappingPayloadId");
        }

        ExternalConfigurationStoreEntry externalConfigurationStoreEntry = new ExternalConfigurationStoreEntry();
        externalConfigurationStoreEntry.setOrganizationId(organizationId);
        externalConfigurationStoreEntry.setEntryType(ExternalConfigurationStoreEntryType.SCENARIO_MAPPING);
        externalConfigurationStoreEntry.setPayload(updatedPayload);
        externalConfigurationStoreEntry.setPayloadSize(updatedPayload.length);
        externalConfigurationStoreEntryMapper.insert(externalConfigurationStoreEntry);

        Property property = new Property();
        property.setName("scenarioMappingPayloadId");
        property.setOrganizationId(organizationId);
        // The entry's id is read after insert and saved as the property value;
        // getScenarioMappingFile later resolves the payload through it.
        property.setValue(externalConfigurationStoreEntry.getId());
        propertyMapper.insert(property);

    }

    /**
     * Fills missing cells with empty strings so each row serializes with one value per column. It
     * then sends the bytes through the byte-based upload, which re-parses and validates them.
     */
    @Transactional
    @Override
    public void uploadMapping(ScenarioMappingTable scenarioMappingTable, String organizationId) {
        addEmptyElementsIfNeeded(scenarioMappingTable.getColumns(), scenarioMappingTable.getRows());
        byte[] payload = scenarioMappingTableToBytes(scenarioMappingTable);
        uploadMapping(organizationId, payload);
    }

    /**
     * Adds new agent/test pairs to the stored mapping; agentSystemId and testSystemId name the
     * columns holding the two sides. A new row matching an existing row on both sides is rejected.
     * A match on exactly one side splits the existing row in two. Example: existing {A:a1, T:t1,
     * X:x1} and new {A:a1, T:t2} give {A:"", T:t1, X:x1}, {A:a1, T:"", X:x1} and {A:a1, T:t2,
     * X:""}.
     */
    @Transactional
    @Override
    public void mergeMappings(ScenarioMappingTable newScenarioMappingTable, String agentSystemId, String testSystemId, String organizationId) {
        // Runs first, so nothing is read or changed when a new row has a blank side or repeats a
        // value.
        validateDuplicatedAndEmptyValuesInNewMappings(newScenarioMappingTable, agentSystemId, testSystemId);

        // Read with batchMode false; when no mapping is stored, the merge starts from an empty
        // table and all new rows are simply appended.
        ScenarioMapping fullScenarioMapping = getScenarioMapping(organizationId, false);
        ScenarioMappingTable fullScenarioMappingTable;
        if (fullScenarioMapping != null) {
            fullScenarioMappingTable = fullScenarioMapping.toTable();
        } else {
            fullScenarioMappingTable = new ScenarioMappingTable();
        }

        List<String> foundColumns = fullScenarioMappingTable.getColumns();
        List<Map<String, String>> foundRows = fullScenarioMappingTable.getRows();

        for (String column : newScenarioMappingTable.getColumns()) {
            if (!foundColumns.contains(column)) {
                foundColumns.add(column);
            }
        }

        List<Map<String, String>> newDividedRows = new ArrayList<>();
        for (Map<String, String> newRow : newScenarioMappingTable.getRows()) {
            for (Map<String, String> foundRow : foundRows) {
                // One trailing "||" is stripped from both sides before comparing, so "a1||" and
                // "a1" count as the same value. A found row lacking the column yields null, which
                // never equals the new value because validation already made that value non-blank.
                String newAgentSystemMapping = StringUtils.removeEnd(newRow.get(agentSystemId), "||");
                String foundAgentSystemMapping = StringUtils.removeEnd(foundRow.get(agentSystemId), "||");
                String newTestSystemMapping = StringUtils.removeEnd(newRow.get(testSystemId), "||");
                String foundTestSystemMapping = StringUtils.removeEnd(foundRow.get(testSystemId), "||");

                if (newAgentSystemMapping.equals(foundAgentSystemMapping)
                        && newTestSystemMapping.equals(foundTestSystemMapping)) {
                    /*can be no duplicated values*/
                    throw new IllegalArgumentException(String.format("Mapping %s <-> %s already exists", newRow.get(agentSystemId), newRow.get(testSystemId)));
                }

                if (!newAgentSystemMapping.equals(foundAgentSystemMapping)
                        && !newTestSystemMapping.equals(foundTestSystemMapping)) {
                    /*no crossed values with this row, continue with the next found row*/
                    continue;
                }

                // Whichever side matched, the found row keeps its test value with the agent
                // blanked, and the copy keeps the agent value with the test blanked; other columns
                // stay in both. Later new rows compare against the already-blanked found row.
                Map<String, String> newDividedRow = new HashMap<>();
                newDividedRow.putAll(foundRow);
                foundRow.put(agentSystemId, StringUtils.EMPTY);
                newDividedRow.put(testSystemId, StringUtils.EMPTY);
                newDividedRows.add(newDividedRow);
            }
        }
        // Split copies and new rows are appended only after the loop, so new rows are never
        // compared with each other or with the copies.
        foundRows.addAll(newDividedRows);
        foundRows.addAll(newScenarioMappingTable.getRows());

        List<Map<String, String>> rowsToAdd = new ArrayList<>();
        // Only rows with at least two non-empty cells are kept, which drops split rows left with a
        // single value. Example: with only columns A and T, the copy {A:a1, T:""} has 1 empty
        // cell, not below 2 - 1, so it is dropped.
        addEmptyElementsIfNeeded(foundColumns, foundRows);
        for (Map<String, String> row : foundRows) {
            if (Collections.frequency(row.values(), StringUtils.EMPTY) < row.size() - 1) {
                rowsToAdd.add(row);
            }
        }

        fullScenarioMappingTable.setRows(rowsToAdd);
        log.debug("updates scenario mapping = {}", fullScenarioMappingTable);
        byte[] payload = scenarioMappingTableToBytes(fullScenarioMappingTable);

        // Going through the byte-based upload re-parses and re-validates the merged table before
        // it replaces the stored one.
        uploadMapping(organizationId, payload);

    }

    /**
     * Order matters. Trailing "||" is stripped before rows are compared for conflicts. Rows are
     * re-read because the conflict step installs a new list. Blanks are filled before the
     * single-value check, which counts only empty strings.
     */
    private void validateAndUpdateScenarioMappingTable(ScenarioMappingTable scenarioMappingTable) {
        List<String> columns = scenarioMappingTable.getColumns();
        List<Map<String, String>> rows = scenarioMappingTable.getRows();

        deleteRedundantCharsInTheEnd(rows);
        validateAndChangeMappingsForPossibleConflicts(scenarioMappingTable);
        rows = scenarioMappingTable.getRows();
        addEmptyElementsIfNeeded(columns, rows);
        validateIfMappingsHasRowsWithOnlyOneNotEmptyElement(rows);
    }

    /**
     * Writes a header of sorted column names joined by ';', then one line per row with values
     * taken in sorted key order. Values line up under the header only when each row's keys match
     * the column set, which callers ensure by filling missing cells first. Example: columns [T, A]
     * and row {A:a1, T:t1} give "A;T\na1;t1\n". With no columns, the payload is empty.
     */
    private byte[] scenarioMappingTableToBytes(ScenarioMappingTable scenarioMappingTable) {
        List<String> columns = scenarioMappingTable.getColumns();
        byte[] payload;
        if (CollectionUtils.isEmpty(columns)) {
            payload = "".getBytes();
        } else {
            List<Map<String, String>> rows = scenarioMappingTable.getRows();

            // Sorts the columns in place so the header order matches the TreeSet key order used
            // for each row.
            Collections.sort(columns);
            StringBuilder stringBuilder = new StringBuilder();
            for (String column : columns) {
                stringBuilder.append(column).append(";");
            }
            // Drops the trailing ';' after the last field before ending the line.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1).append("\n");

            for (Map<String, String> row : rows) {
                SortedSet<String> keys = new TreeSet<>(row.keySet());
                for (String key : keys) {
                    String value = row.get(key);
                    stringBuilder.append(value).append(";");
                }
                stringBuilder.deleteCharAt(stringBuilder.length() - 1).append("\n");
            }

            String calculatedMapping = stringBuilder.toString();
            log.debug("calculatedMapping = {}", calculatedMapping);

            payload = calculatedMapping.getBytes();
        }

        return payload;
    }

    /**
     * Builds the list of kept rows one input row at a time. Against each kept row, it counts
     * columns where both values are non-blank and are either equal or different, and any mix of
     * the two is a conflict. Example: {A:a1, T:t1} followed by {A:a1, T:t2} throws. Otherwise, a
     * kept row covered by the new row is removed, and a new row covered by a kept row is skipped,
     * so an exact duplicate replaces the earlier copy.
     */
    private void validateAndChangeMappingsForPossibleConflicts(ScenarioMappingTable scenarioMappingTable) {
        List<Map<String, String>> rows = scenarioMappingTable.getRows();
        List<Map<String, String>> validatedRows = new ArrayList<>();

        for (Map<String, String> row : rows) {

            boolean necessaryToAddIntoValidatedRowsList = true;

            for (Iterator<Map<String, String>> iterator = validatedRows.iterator(); iterator.hasNext(); ) {

                Map<String, String> validatedRow = iterator.next();

                int countOfEqualElementsForTheSameSystem = 0;
                int countOfNotEqualElementsForTheSameSystem = 0;

                for (Map.Entry<String, String> validatedRowEntry : validatedRow.entrySet()) {
                    String validatedRowEntryValue = validatedRowEntry.getValue();
                    String rowEntryValue = row.get(validatedRowEntry.getKey());

                    if (StringUtils.isNotBlank(validatedRowEntryValue) && StringUtils.isNotBlank(rowEntryValue)) {
                        if (validatedRowEntryValue.equals(rowEntryValue)) {
                            countOfEqualElementsForTheSameSystem++;
                        } else {
                            countOfNotEqualElementsForTheSameSystem++;
                        }
                    }
                }

//                if there is matching(same justification) in systems for different mappings -> impossible situation
                if (countOfEqualElementsForTheSameSystem > 0 && countOfNotEqualElementsForTheSameSystem > 0) {
                    throw new IllegalArgumentException("Row " + row + " cannot be added due to conflict with " + validatedRow);
                }
//                if all elements in mapping have the same justification and are equal to elements in already validated rows
                if (checkIfOneRowContainsTheOtherRow(row, validatedRow)) {
                    // Removing through the iterator lets the scan continue over the remaining kept
                    // rows.
                    iterator.remove();
                } else if (checkIfOneRowContainsTheOtherRow(validatedRow, row)) {
                    necessaryToAddIntoValidatedRowsList = false;
                }

            }

            if (necessaryToAddIntoValidatedRowsList) {
                validatedRows.add(row);
            }

        }
        scenarioMappingTable.setRows(validatedRows);
    }

    /**
     * Mutates each row so every column has a value, turning missing or null cells into empty
     * strings; existing values, including blank ones, are left unchanged.
     */
    private void addEmptyElementsIfNeeded(List<String> columns, List<Map<String, String>> rows) {
        for (Map<String, String> row : rows) {
            for (String column : columns) {
                if (row.get(column) == null) {
                    row.put(column, "");
                }
            }
        }
    }

    /**
     * removeEnd strips only one trailing "||" and leaves null as null: "a1||" becomes "a1", while
     * "a1||||" becomes "a1||".
     */
    private void deleteRedundantCharsInTheEnd(List<Map<String, String>> rows) {
        for (Map<String, String> row : rows) {

            for (Map.Entry<String, String> entry : row.entrySet()) {
                entry.setValue(StringUtils.removeEnd(entry.getValue(), "||"));
            }
        }
    }

    /**
     * Counts exact empty strings only, so it relies on blanks having been filled. With three
     * columns, {a1, "", ""} has 2 empties, which is not below 3 - 1, so it throws; a row with
     * every cell empty throws too.
     */
    private void validateIfMappingsHasRowsWithOnlyOneNotEmptyElement(List<Map<String, String>> rows) {
        for (Map<String, String> row : rows) {
            if (Collections.frequency(row.values(), StringUtils.EMPTY) >= row.size() - 1) {
                throw new IllegalArgumentException("Row " + row + " contains only one not empty element");
            }
        }
    }

    /**
     * Returns true when, for every key of row, otherRow's value is blank, missing or equal to
     * row's value. In other words, row agrees with all of otherRow's non-blank values on row's
     * keys. Example: row {A:a1, T:t1, X:x1} against otherRow {A:a1, T:t1} returns true.
     */
    private boolean checkIfOneRowContainsTheOtherRow(Map<String, String> row, Map<String, String> otherRow) {
        for (Map.Entry<String, String> rowEnrty : row.entrySet()) {
            String rowEnrtyValue = rowEnrty.getValue();
            String otherRowEntryValue = otherRow.get(rowEnrty.getKey());

            if (StringUtils.isNotBlank(otherRowEntryValue) && !StringUtils.equals(rowEnrtyValue, otherRowEntryValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each new row needs non-blank agent and test values after one trailing "||" is stripped, and
     * no value may repeat on either side. A repeat shows up as a set smaller than the row count.
     * Example: agent values "a1" and "a1||" collapse to one entry and throw. An empty row list
     * passes.
     */
    private void validateDuplicatedAndEmptyValuesInNewMappings(ScenarioMappingTable newScenarioMappingTable, String agentSystemId, String testSystemId) {
        Set<String> agentSystemMappings = new HashSet<>();
        Set<String> testSystemMappings = new HashSet<>();

        List<Map<String, String>> newRows = newScenarioMappingTable.getRows();

        for (Map<String, String> newRow : newRows) {
            String newAgentSystemMapping = StringUtils.removeEnd(newRow.get(agentSystemId), "||");
            String newTestSystemMapping = StringUtils.removeEnd(newRow.get(testSystemId), "||");

            if (StringUtils.isBlank(newAgentSystemMapping)
                    || StringUtils.isBlank(newTestSystemMapping)) {
                throw new IllegalArgumentException("It is not possible to add empty values");
            }
            agentSystemMappings.add(newAgentSystemMapping);
            testSystemMappings.add(newTestSystemMapping);
        }

        if (agentSystemMappings.size() != newRows.size()
                || testSystemMappings.size() != newRows.size()) {
            /*can be no duplicated values*/
            throw new IllegalArgumentException("It is not possible to add duplicated values");
        }
    }

    /**
     * Dependencies arrive through the constructor: the mappers handle uploadMapping's lookup,
     * deletes and inserts, and the DAOs handle the reads in getScenarioMappingFile.
     */
    public ScenarioMappingService(final ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper,
                                  final PropertyMapper propertyMapper, final PropertyDao propertyDao,
                                  final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao) {
        this.externalConfigurationStoreEntryMapper = externalConfigurationStoreEntryMapper;
        this.propertyMapper = propertyMapper;
        this.propertyDao = propertyDao;
        this.externalConfigurationStoreEntryDao = externalConfigurationStoreEntryDao;
    }
}
