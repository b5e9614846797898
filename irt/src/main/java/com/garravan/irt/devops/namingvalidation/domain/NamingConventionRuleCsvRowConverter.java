/*
 * Parses stored rule text back into rule rows, one rule per line, with ';' between fields and '|'
 * as the escape character. Both methods read every line in order, take field 0 as the tag name and
 * field 1 as the object type, and differ only in which row factory builds each entry. On an I/O or
 * CSV validation error they log the message and return an empty list, not the rows read so far.
 */
package com.garravan.irt.devops.namingvalidation.domain;

import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvValidationException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Converter from Csv row to POJO
 *
 */
@ToString
@Slf4j
public class NamingConventionRuleCsvRowConverter implements Serializable {

    public static List<NamingConventionRuleCsvRow> convertCsvStringToObjectForDisplay(String rulesCsv) {
        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = new ArrayList<>();
        // The ';' separator matches the way the creator joins each stored row, so text it produced
        // reads back field for field.
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(rulesCsv))
                .withCSVParser(new CSVParserBuilder()
                        .withEscapeChar('|')
                        .withSeparator(';')
                        .build())
                .build();) {
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // Every line must have at least two fields; a shorter line fails here before any
                // row is built.
                String tagName = nextLine[0];
                String objectType = nextLine[1];
                namingConventionRulesCsvRows.add(NamingConventionRuleCsvRow
                        .createNamingConventionRuleCsvRowsForDisplay(nextLine, tagName, objectType));
            }
            return namingConventionRulesCsvRows;
        } catch (IOException | CsvValidationException e) {
            log.error("error occurred when parsing the rulesCsv, message  {} ", e.getMessage());
            return new ArrayList<>();
        }
    }

    public static List<NamingConventionRuleCsvRow> convertCsvStringToObject(String rulesCsv) {
        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows = new ArrayList<>();
        try (CSVReader reader = new CSVReaderBuilder(new StringReader(rulesCsv))
                .withCSVParser(new CSVParserBuilder()
                        .withEscapeChar('|')
                        .withSeparator(';')
                        .build())
                .build();) {
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                String tagName = nextLine[0];
                String objectType = nextLine[1];
                namingConventionRulesCsvRows.add(NamingConventionRuleCsvRow
                        .createNamingConventionRuleCsvRow(nextLine, tagName, objectType));
            }
            return namingConventionRulesCsvRows;
        } catch (IOException | CsvValidationException e) {
            log.error("error occurred when parsing the rulesCsv, message  {} ", e.getMessage());
            return new ArrayList<>();
        }
    }
}
