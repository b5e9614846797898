/*
 * Parses a semicolon-separated CSV payload of two-column rows into substring replacement rules,
 * with each row mapping its first field to its second. An empty or null payload yields an empty
 * rule set. Otherwise a leading UTF-8 BOM is removed, the bytes are decoded as UTF-8, and rows are
 * read with opencsv.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.TagsImportObjectNameMappingRules;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class TagsImportObjectNameMappingRulesCsvPayloadParser extends AbstractCsvPayloadParser {

    TagsImportObjectNameMappingRules parseObjectNameMappingRules(byte[] mappingRulesCsvPayload) {
        TagsImportObjectNameMappingRules mappingRules = new TagsImportObjectNameMappingRules();
        // ArrayUtils.isEmpty treats both null and a zero-length array as empty, so neither reaches
        // the reader.
        if (ArrayUtils.isEmpty(mappingRulesCsvPayload)) { // no mapping rules in csv file
            return mappingRules;
        }

        mappingRulesCsvPayload = checkAndRemoveBOMIfNeeds(mappingRulesCsvPayload);

        try (
            CSVReader reader = new CSVReaderBuilder(
                new StringReader(
                    new String(
                        mappingRulesCsvPayload,
                        StandardCharsets.UTF_8
                    )
                )
            )
                .withCSVParser(new CSVParserBuilder().withSeparator(';').build())
                .build()
        ) {
            String[] values = null;

            while ((values = reader.readNext()) != null) {
                // Any row without exactly two fields aborts the whole parse, and no partial rules
                // are returned. Example: the row "abc;xyz" adds the rule abc to xyz, while "a;b;c"
                // fails with "got 3".
                if (ArrayUtils.isEmpty(values) || values.length != 2) {
                    throw new IllegalArgumentException(
                        String.format(
                            "Invalid mapping rule in provided csv file: '%s'. 2 elements were expected, but got %d",
                            Arrays.toString(values),
                            values.length
                        )
                    );
                }
                mappingRules.getSubstringReplacementRules().put(values[0], values[1]);
            }
            log.debug("{} substring replacement rules were parsed", mappingRules.getSubstringReplacementRules().size());
            return mappingRules;
        } catch (IOException | CsvValidationException ex) {
            throw new IllegalArgumentException(
                "Error occurred during parsing of provided mapping rules csv payload: " + ex.getMessage(),
                ex
            );
        }
    }
}
