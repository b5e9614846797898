/*
 * Parses a mapping table from bytes and checks it on load. The first non-blank line gives
 * semicolon-separated system IDs as column names. Each later non-blank line is a row with one
 * pipe-separated entry per system. Lookups translate an entry in one system's column into the
 * entry in another system's column of the same row. getMapping matches entries exactly, and
 * getMappingWithMacro matches entries that contain "*" and copies the captured text into the
 * target. getAndParseMapping tries these two in that order and splits the result into a
 * ParsedScenarioMappingDto. All state is filled by the constructor and only read afterwards.
 */
package com.garravan.irt.common.facade.scenariomapping;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.removeEnd;

@EqualsAndHashCode
@ToString
public class ScenarioMapping {

    private static final Logger log = LoggerFactory.getLogger(ScenarioMapping.class);

    /**
     * Formatted with the line number, the whole line and the entry that failed.
     */
    private static final String EXCEPTION_MESSAGE = "Error occurred while parsing mapping file.\n" +
        "Line %d ('%s') contains wrong element: '%s'.\n" +
        "Mapping element is a string '<party, can be empty>|<component>' or\n" +
        "'<party, can be empty>|<component, can be empty if party is empty and interface name + namespace are not empty>|<interface name>|<interface namespace>'.\n" +
        "Examples: 'B2B|ERP', '|ERP', 'B2B|ERP||', '|ERP||', B2B|ERP|ComParty2_OS|urn::company.example/sync, |ERP|ComParty2_OS|urn::company.example/sync, ||ComParty2_OS|urn::company.example/sync.\n" +
        "It is also possible to use * sign in mappings, but only one * for each element. Examples: B*B|*RP, B2B|*, *|ERP, *|* etc";

    /**
     * Maps each system ID from the header line to its column index. Keys are unique because a
     * duplicated ID throws.
     */
    private Map<String, Integer> agentToColumnMapping = new HashMap<>();
    /**
     * Each row keeps exactly one cell per header column, in column order, and blank cells are
     * stored as they are.
     */
    private List<List<String>> mappings = new ArrayList<>();

    public ScenarioMapping(byte[] mappingFile) {
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = new ByteArrayInputStream(mappingFile);
            bufferedReader = new BufferedReader(new InputStreamReader(is));

            // Taken from the header line; every later row must have this many cells.
            int agentsCount = 0;
            String line = null;
            boolean isFirst = true;
            int lineNumber = 0;
            while ((line = bufferedReader.readLine()) != null) {
                ++lineNumber;
                // Blank lines are skipped before the header check, so a leading blank line never
                // becomes the header. lineNumber still counts them, so error messages give the
                // physical line.
                if (StringUtils.isBlank(line)) {
                    continue;
                }

                if (isFirst) {
                    isFirst = false;
                    // splitPreserveAllTokens keeps empty tokens, so "A;;B" yields three columns,
                    // one of them with an empty system ID.
                    List<String> systemIds = new ArrayList<>(Arrays.asList(StringUtils.splitPreserveAllTokens(line, ";")));
                    agentsCount = systemIds.size();
                    for (int ind = 0; ind < systemIds.size(); ind++) {
                        String systemId = systemIds.get(ind);
                        if (agentToColumnMapping.containsKey(systemId)) {
                            throw new IllegalArgumentException("Error occurred while parsing mapping file. Duplicated system ID: " + systemId);
                        }
                        agentToColumnMapping.put(systemId, ind);
                    }
                } else {
                    // Empty tokens count here too. With header "A;B", the row "x|y;" gives two
                    // cells, the second one empty.
                    List<String> agentsEntries = new ArrayList<>(Arrays.asList(StringUtils.splitPreserveAllTokens(line, ";")));
                    if (agentsEntries.size() != agentsCount) {
                        throw new IllegalArgumentException(
                            "Error occurred while parsing mapping file. "
                                + "Line " + lineNumber + " contains wrong count of entries. Expected: " + agentsCount + ". Actual: " + agentsEntries.size()
                        );
                    }
                    for (String entry : agentsEntries) {
                        // A blank cell means the system has nothing in this row; it is not
                        // validated but is still stored.
                        if (StringUtils.isBlank(entry)) {
                            continue;
                        }

                        String[] parsed = StringUtils.splitPreserveAllTokens(entry, "|");
                        // Only 2 or 4 parts are accepted. "B2B|ERP" splits into 2 and "B2B|ERP||"
                        // into 4, while "B2B|ERP|X" gives 3 and is rejected.
                        if (parsed.length != 2 && parsed.length != 4) {
                            throw new IllegalArgumentException(String.format(EXCEPTION_MESSAGE, lineNumber, line, entry));
                        }

                        // In the short form the component is required: "|ERP" passes and "B2B|"
                        // fails.
                        if (parsed.length == 2 && StringUtils.isBlank(parsed[1])) {
                            throw new IllegalArgumentException(String.format(EXCEPTION_MESSAGE, lineNumber, line, entry));
                        }

                        if (parsed.length == 4) {
                            // Interface name and namespace must be both blank or both set.
                            if (
                                (StringUtils.isBlank(parsed[2]) && StringUtils.isNotBlank(parsed[3])) ||
                                    (StringUtils.isNotBlank(parsed[2]) && StringUtils.isBlank(parsed[3]))
                            ) {
                                throw new IllegalArgumentException(String.format(EXCEPTION_MESSAGE, lineNumber, line, entry));
                            }
                            // A party requires a component, so "||X|ns" is accepted but
                            // "B2B||X|ns" is rejected.
                            if (StringUtils.isNotBlank(parsed[0]) && StringUtils.isBlank(parsed[1])) {
                                throw new IllegalArgumentException(String.format(EXCEPTION_MESSAGE, lineNumber, line, entry));
                            }
                        }

                        // Each part may hold at most one "*", or be exactly "**". "B*B" passes and
                        // "*a*" fails. "a**" fails because it contains "**" without being equal to
                        // it. "***" counts one non-overlapping "**" and fails the same way.
                        for (int i = 0; i < parsed.length; i++) {
                            if (
                                StringUtils.countMatches(parsed[i], "*") > 1 && StringUtils.countMatches(parsed[i], "**") == 0 ||
                                    StringUtils.countMatches(parsed[i], "**") > 1 ||
                                    parsed[i].contains("**") && !parsed[i].equals("**")
                            ) {
                                throw new IllegalArgumentException(String.format(EXCEPTION_MESSAGE, lineNumber, line, entry));
                            }
                        }
                    }
                    // The row is stored even when every cell is blank.
                    mappings.add(agentsEntries);
                }
            }
        } catch (IOException ex) {
            // A read error is only logged, and the object keeps the rows read before it.
            log.error("Error occurred while parsing mapping file.", ex);
        } finally {
            // Only the underlying byte stream is closed here; the reader wraps it.
            try {
                if (is != null) {
                    is.close();
                }
            } catch(Exception ex) {
                log.error("Error occurred while closing input stream.", ex);
            }
        }
    }

    /**
     * Returns the system's cell from every row, in file order, including blank cells. An unknown
     * ID throws instead of giving an empty list.
     */
    public List<String> getMappingEntries(String systemId) {
        List<String> entries = new ArrayList<>();

        if (!agentToColumnMapping.containsKey(systemId)) {
            throw new IllegalArgumentException("System Id " + systemId + " is not registered!");
        }

        int columnIndex = agentToColumnMapping.get(systemId);

        for (List<String> mappingLine : mappings) {
            entries.add(mappingLine.get(columnIndex));
        }

        return entries;
    }

    /**
     * Exact lookup. A blank input throws, and an unknown system on either side returns null. Rows
     * are scanned in order, and the first row whose source cell equals fromMapping and whose
     * target cell is not blank wins. A row with a blank target is skipped, so a later row can
     * still supply the answer.
     */
    public String getMapping(String fromSystemId, String fromMapping, String toSystemId) {
        if (StringUtils.isBlank(fromMapping)) {
            throw new IllegalArgumentException("Mapping argument must be not blank!");
        }

        if (!agentToColumnMapping.containsKey(fromSystemId)) {
            log.trace("System Id " + fromSystemId + " is not registered in the scenario mapping!");
            return null;
        }

        if (!agentToColumnMapping.containsKey(toSystemId)) {
            log.trace("System Id " + toSystemId + " is not registered in the scenario mapping!");
            return null;
        }

        for (int ind = 0; ind < mappings.size(); ind++) {
            // The comparison is plain string equality, so "B2B|ERP||" does not match "B2B|ERP",
            // and a cell containing "*" is compared literally.
            if (mappings.get(ind).get(agentToColumnMapping.get(fromSystemId)).equals(fromMapping)) {
                String toMapping = mappings.get(ind).get(agentToColumnMapping.get(toSystemId));
                if (StringUtils.isNotBlank(toMapping)) {
                    return toMapping;
                }
            }
        }

        return null;
    }

    /**
     * Wildcard lookup. Each row's source cell is turned into a regular expression, and only rows
     * with at least one starred part other than a lone "*" are tried. Unlike getMapping, the first
     * matching row ends the search even if its target cell is blank.
     */
    public String getMappingWithMacro(String fromSystemId, String fromMapping, String toSystemId) {
        if (StringUtils.isBlank(fromMapping)) {
            throw new IllegalArgumentException("Mapping argument must be not blank!");
        }

        if (!agentToColumnMapping.containsKey(fromSystemId)) {
            log.trace("System Id " + fromSystemId + " is not registered in the scenario mapping!");
            return null;
        }

        if (!agentToColumnMapping.containsKey(toSystemId)) {
            log.trace("System Id " + toSystemId + " is not registered in the scenario mapping!");
            return null;
        }

        for (int ind = 0; ind < mappings.size(); ind++) {
            String mapping = mappings.get(ind).get(agentToColumnMapping.get(fromSystemId));
            String toSystemFoundMapping = mappings.get(ind).get(agentToColumnMapping.get(toSystemId));
            // A blank source cell splits into no parts, so that row adds no element index and is
            // skipped.
            String[] parsedMapping = StringUtils.splitPreserveAllTokens(mapping, "|");

            // every element containing a star sign becomes a capturing group of the pattern
            StringBuilder regexpExpressionBuilder = new StringBuilder();
            Set<Integer> elementsContainingStarSign = new HashSet<>();
            for (int i = 0; i < parsedMapping.length; i++) {
                // A lone "*" part matches only a literal "*" and captures nothing.
                if (parsedMapping[i].equals("*")) {
                    regexpExpressionBuilder.append("\\*");
                } else if (parsedMapping[i].contains("*")) {
                    if (parsedMapping[i].equals("**")) {
                        regexpExpressionBuilder.append(parsedMapping[i].replaceAll("\\*\\*", "([^|]*)"));
                    } else {
                        // Each starred part becomes its quoted prefix, then ([^|]*), then its
                        // quoted suffix. For example, "B*B|ERP" becomes
                        // \QB\E([^|]*)\QB\E\|\QERP\E, which matches "B2B|ERP" and captures "2".
                        regexpExpressionBuilder.append(Pattern.quote(StringUtils.substringBefore(parsedMapping[i], "*")))
                            .append("([^|]*)")
                            .append(Pattern.quote(StringUtils.substringAfter(parsedMapping[i], "*")));
                    }
                    elementsContainingStarSign.add(i);
                } else {
                    regexpExpressionBuilder.append(Pattern.quote(parsedMapping[i]));
                }
                regexpExpressionBuilder.append("\\|");
            }

            if (!elementsContainingStarSign.isEmpty()) {
                // Drops the two-character "\|" added after the last part.
                regexpExpressionBuilder.delete(regexpExpressionBuilder.length() - 2, regexpExpressionBuilder.length());
                String mappingPattern = regexpExpressionBuilder.toString();
                Pattern pattern = Pattern.compile(mappingPattern);
                Matcher matcher = pattern.matcher(fromMapping);
                // matches() requires the whole input to match, and since groups cannot span "|",
                // the input must have the same number of parts.
                if (matcher.matches()) {
                    return replaceStarSigns(toSystemFoundMapping, parsedMapping, elementsContainingStarSign, matcher);
                }
            }
        }

        return null;
    }

    /**
     * Strips one trailing "||" from the input, then tries the exact lookup and falls back to the
     * wildcard lookup. Returns null when neither gives a non-blank result. A null or blank input
     * ends in the IllegalArgumentException from getMapping.
     */
    public ParsedScenarioMappingDto getAndParseMapping(
        final String fromSystemId,
        String fromMapping,
        final String toSystemId
    ) {
        fromMapping = removeEnd(fromMapping, "||");
        String mapping = getMapping(fromSystemId, fromMapping, toSystemId);
        if (isBlank(mapping)) {
            mapping = getMappingWithMacro(fromSystemId, fromMapping, toSystemId);
            if (isBlank(mapping)) {
                return null;
            }
        }

        log.debug("Loaded mapping between {} and {}: from {} to {}", fromSystemId, toSystemId, fromMapping, mapping);
        String[] parsedMapping = StringUtils.splitPreserveAllTokens(mapping, "|");

        // The resulting target cell must also have 2 or 4 parts.
        if (parsedMapping.length != 2 && parsedMapping.length != 4) {
            throw new IllegalArgumentException(
                "Wrong result mapping '" + mapping + "' between systems '" + fromSystemId + "' and '" + toSystemId + "' of '" + fromMapping + "'!"
            );
        }

        // Any stars still present, for example in a cell found by exact match, are removed from
        // each part, except a lone "*". So "B*B" becomes "BB" and "**" becomes an empty part.
        for (int i = 0; i < parsedMapping.length; i++) {
            if (!parsedMapping[i].equals("*") && parsedMapping[i].contains("*")) {
                parsedMapping[i] = parsedMapping[i].replace("*", "");
            }
        }
        ParsedScenarioMappingDto parsedScenarioMappingDto = new ParsedScenarioMappingDto();
        // A blank party or interface field becomes null. The component is set as it is and can be
        // empty, as for "||X|ns".
        parsedScenarioMappingDto.setParty(StringUtils.defaultIfBlank(parsedMapping[0], null));
        parsedScenarioMappingDto.setComponent(parsedMapping[1]);
        if (parsedMapping.length == 4) {
            parsedScenarioMappingDto.setInterfaceName(StringUtils.defaultIfBlank(parsedMapping[2], null));
            parsedScenarioMappingDto.setInterfaceNamespace(StringUtils.defaultIfBlank(parsedMapping[3], null));
        }

        return parsedScenarioMappingDto;
    }

    /**
     * Columns are sorted alphabetically, and each row map follows that column order. If there are
     * no columns or no rows, a freshly constructed table is returned in place of the one built
     * here.
     */
    public ScenarioMappingTable toTable() {
        ScenarioMappingTable table = new ScenarioMappingTable();
        table.setColumns(new ArrayList<>(agentToColumnMapping.keySet()));
        Collections.sort(table.getColumns());
        for (List<String> row : mappings) {
            Map<String, String> rowMap = new LinkedHashMap<>();
            for (String column : table.getColumns()) {
                rowMap.put(column, row.get(agentToColumnMapping.get(column)));
            }

            table.getRows().add(rowMap);
        }

        if (!table.getColumns().isEmpty() && !table.getRows().isEmpty()) {
            return table;
        } else {
            return new ScenarioMappingTable();
        }
    }

    /**
     * Pairs the capture groups, numbered left to right from 1, with the source part indexes by
     * walking the index set. It then rebuilds the target cell part by part.
     */
    private String replaceStarSigns(
        String toSystemFoundMapping,
        String[] parsedFromMapping,
        Set<Integer> elementsContainingStarSign,
        Matcher matcher
    ) {
        Map<Integer, String> groupNumberToReplacement = new HashMap<>();
        int groupNumberInMatcher = 1;
        for (int group : elementsContainingStarSign) {
            groupNumberToReplacement.put(group, matcher.group(groupNumberInMatcher));
            groupNumberInMatcher++;
        }
        String[] parsedToSystemMapping = StringUtils.splitPreserveAllTokens(toSystemFoundMapping, "|");
        StringBuilder mappingWithReplacedStarsBuilder = new StringBuilder();
        for (int i = 0; i < parsedToSystemMapping.length; i++) {
            if (!parsedToSystemMapping[i].equals("*") && parsedToSystemMapping[i].contains("*")) {
                // If the source part at the same index had no star, its literal text is used
                // instead of a capture.
                String replacement = groupNumberToReplacement.get(i);
                if (replacement == null) {
                    replacement = parsedFromMapping[i];
                }
                // "**" is replaced as a whole; in other parts the single "*" is replaced. For
                // example, with source "B*B|ERP", target "X*|SYS" and input "B2B|ERP", index 0
                // captures "2", so "X*" becomes "X2" and the result is "X2|SYS".
                if (parsedToSystemMapping[i].equals("**")) {
                    mappingWithReplacedStarsBuilder.append(parsedToSystemMapping[i].replaceAll("\\*\\*", replacement));
                } else {
                    mappingWithReplacedStarsBuilder.append(parsedToSystemMapping[i].replaceAll("\\*", replacement));
                }
            } else {
                mappingWithReplacedStarsBuilder.append(parsedToSystemMapping[i]);
            }
            mappingWithReplacedStarsBuilder.append("|");
        }
        // Removes the trailing "|". An empty target cell yields an empty string.
        if (mappingWithReplacedStarsBuilder.length() > 0) {
            mappingWithReplacedStarsBuilder.deleteCharAt(mappingWithReplacedStarsBuilder.length() - 1);
        }
        String mappingWithReplacedStars = mappingWithReplacedStarsBuilder.toString();
        log.debug("mappingWithReplacedStars = {}", mappingWithReplacedStars);
        return mappingWithReplacedStars;
    }
}
