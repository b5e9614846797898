// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.content.converter;

import com.garravan.content.converter.enumeration.ContentConversionType;
import com.garravan.content.converter.enumeration.LineEnding;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of a flat-file/XML content conversion (the PI file adapter's content conversion
 * parameters): document and recordset names, recordset structure and per-section parameters.
 */
@Data
@NoArgsConstructor
public class ConversionConfig {

    private ContentConversionType contentConversionType;
    private LineEnding lineEnding;
    private String documentName;
    private String documentNamespace;
    private String recordsetName;
    private String recordsetNamespace;
    private String recordsetStructure;
    private boolean ignoreRecordsetName;
    private String targetFileName;
    private boolean beautifyOutput;
    private Map<String, SectionParameters> sectionParameters = new HashMap<>();

    /**
     * Parameters of one recordset section (NameA.fieldNames, NameA.fieldSeparator ...), kept as
     * the text given.
     */
    @Data
    @NoArgsConstructor
    public static class SectionParameters {
        private String fieldFixedLengths;
        private String fieldNames;
        private String keyFieldValue;
        private String fieldSeparator;
        private String addHeaderLine;
        private String headerLine;
        private String beginSeparator;
        private String endSeparator;
        private String fixedLengthTooShortHandling;
    }
}
