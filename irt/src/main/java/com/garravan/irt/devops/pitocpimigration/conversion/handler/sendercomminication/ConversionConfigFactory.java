/*
 * Builds a ConversionConfig for one communication channel from its adapter attributes, for use
 * when generating a content conversion script. createConversionConfig picks the conversion
 * direction and fixes the line ending. It then reads per-section conversion parameters from the
 * "file.conversionParameters" table, and finally reads the scalar document, recordset and target
 * file attributes. The recordset structure is mandatory: processRecordsetStructure and the final
 * check both go through validateRecordsetStructure, which rejects a blank value with an
 * IllegalArgumentException naming the channel.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.content.converter.ConversionConfig;
import com.garravan.content.converter.enumeration.ContentConversionType;
import com.garravan.content.converter.enumeration.LineEnding;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.GenericPropertyTable;
import com.garravan.integration.directory.dto.GenericTableRow;
import com.garravan.integration.directory.dto.GenericTableRowTableCell;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public class ConversionConfigFactory {

    /**
     * Throws IllegalArgumentException when the recordset structure is blank; every other attribute
     * is optional and keeps its default when absent.
     */
    public static ConversionConfig createConversionConfig(CommunicationChannel communicationChannel) {
        ConversionConfig conversionConfig = new ConversionConfig();

        // Only SENDER yields FLAT_TO_XML; any other direction, including a null one, yields
        // XML_TO_FLAT.
        if (CommunicationChannelDirection.SENDER.equals(communicationChannel.getDirection())) {
            conversionConfig.setContentConversionType(ContentConversionType.FLAT_TO_XML);
        } else {
            conversionConfig.setContentConversionType(ContentConversionType.XML_TO_FLAT);
        }

        // The line ending is always CRLF; no channel attribute is read for it.
        conversionConfig.setLineEnding(LineEnding.CRLF);

        for (GenericPropertyTable table : communicationChannel.getAdapterSpecificTableAttribute()) {
            // A fresh map is built for each table with this name and set on the config, so a later
            // table of the same name replaces the sections of an earlier one.
            if ("file.conversionParameters".equals(table.getName())) {
                Map<String, ConversionConfig.SectionParameters> sectionParametersMap = new HashMap<>();

                for (GenericTableRow genericTableRow : table.getValueTableRow()) {

                    // Cells of one row are keyed by column name; if a row repeated a column, the
                    // last cell's value wins.
                    Map<String, String> columnNameToValue = new HashMap<>();
                    for (GenericTableRowTableCell cell : genericTableRow.getValueTableCell()) {
                        columnNameToValue.put(cell.getColumnName(), cell.getValue());
                    }
                    String addConvParamNameValue = getTrimmedValue(columnNameToValue.get("file.addConvParamName"));
                    // Dotted names are section parameters of the form section.parameter; the
                    // undotted name ignoreRecordsetName is the only other one acted on, and any
                    // other row is ignored.
                    if (addConvParamNameValue != null && addConvParamNameValue.contains(".")) {
                        // The section is the text before the first dot: " Order.fieldNames " trims
                        // to "Order.fieldNames", giving the prefix "Order".
                        String paramPrefix = addConvParamNameValue.split("\\.")[0];
                        // A new SectionParameters is stored only if a setter applies below, so a
                        // section with no recognised parameter never appears in the map.
                        ConversionConfig.SectionParameters sectionParameters = sectionParametersMap.getOrDefault(
                            paramPrefix,
                            new ConversionConfig.SectionParameters()
                        );

                        String addConvParamValue = getTrimmedValue(columnNameToValue.get("file.addConvParamValue"));

                        // Setters are keyed by the full name rebuilt from the prefix, so only a
                        // single suffix after the first dot matches: "Order.fieldNames" hits
                        // setFieldNames, while "Order.sub.fieldNames" or an unknown suffix finds
                        // no setter and the row is dropped.
                        Map<String, BiConsumer<ConversionConfig.SectionParameters, String>> parameterSetters = new HashMap<>();
                        parameterSetters.put(paramPrefix + ".fieldFixedLengths", ConversionConfig.SectionParameters::setFieldFixedLengths);
                        parameterSetters.put(paramPrefix + ".fieldNames", ConversionConfig.SectionParameters::setFieldNames);
                        parameterSetters.put(paramPrefix + ".keyFieldValue", ConversionConfig.SectionParameters::setKeyFieldValue);
                        parameterSetters.put(paramPrefix + ".fieldSeparator", ConversionConfig.SectionParameters::setFieldSeparator);
                        parameterSetters.put(paramPrefix + ".addHeaderLine", ConversionConfig.SectionParameters::setAddHeaderLine);
                        parameterSetters.put(paramPrefix + ".headerLine", ConversionConfig.SectionParameters::setHeaderLine);
                        parameterSetters.put(
                            paramPrefix + ".fixedLengthTooShortHandling",
                            ConversionConfig.SectionParameters::setFixedLengthTooShortHandling
                        );
                        parameterSetters.put(paramPrefix + ".beginSeparator", ConversionConfig.SectionParameters::setBeginSeparator);
                        parameterSetters.put(paramPrefix + ".endSeparator", ConversionConfig.SectionParameters::setEndSeparator);

                        if (parameterSetters.containsKey(addConvParamNameValue)) {
                            // The trimmed value, which is null when the row has no value column,
                            // is passed as is; a repeated name for the same section overwrites the
                            // earlier value.
                            parameterSetters.get(addConvParamNameValue).accept(sectionParameters, addConvParamValue);
                            sectionParametersMap.put(paramPrefix, sectionParameters);
                        }
                    } else if ("ignoreRecordsetName".equals(addConvParamNameValue)) {
                        // The presence of this row alone switches the flag on; its value column is
                        // not read.
                        conversionConfig.setIgnoreRecordsetName(true);
                    }
                }
                conversionConfig.setSectionParameters(sectionParametersMap);
            }
        }

        for (GenericProperty property : communicationChannel.getAdapterSpecificAttribute()) {
            // Attributes without a value object are skipped rather than treated as blank.
            if (property.getPropertyValue() == null) {
                continue;
            }
            String propertyValue = getTrimmedValue(property.getPropertyValue().getValue());

            // Attribute names not listed here are ignored.
            switch (property.getName()) {
                case "xml.documentName":
                    conversionConfig.setDocumentName(propertyValue);
                    break;
                case "xml.documentNamespace":
                    conversionConfig.setDocumentNamespace(propertyValue);
                    break;
                // Both names feed the same field, so if a channel carries both, the one later in
                // the list wins; each is validated as it is read.
                case "xml.recordsetStructure":
                case "file.recordsetStructure":
                    processRecordsetStructure(propertyValue, conversionConfig, communicationChannel.getCommunicationChannelID());
                    break;
                case "xml.recordsetName":
                    conversionConfig.setRecordsetName(propertyValue);
                    break;
                case "xml.recordsetNamespace":
                    conversionConfig.setRecordsetNamespace(propertyValue);
                    break;
                case "file.targetFileName":
                    conversionConfig.setTargetFileName(propertyValue);
                    break;
            }
        }

        // Re-checks the final recordset structure, because the per-property check only runs when
        // one of the two structure attributes is present.
        validateRecordsetStructure(conversionConfig.getRecordsetStructure(), communicationChannel.getCommunicationChannelID());

        return conversionConfig;
    }


    /**
     * Null passes through unchanged, so callers can tell a missing value from an empty one.
     */
    private static String getTrimmedValue(String value) {
        return value != null ? value.trim() : null;
    }

    private static void processRecordsetStructure(
        String trimmedPropertyValue,
        ConversionConfig conversionConfig,
        CommunicationChannelID channelId
    ) {
        // Validation runs before assignment, so a blank value throws and never reaches the config.
        validateRecordsetStructure(trimmedPropertyValue, channelId);

        conversionConfig.setRecordsetStructure(trimmedPropertyValue);
    }

    private static void validateRecordsetStructure(String value, CommunicationChannelID channelId) {
        // isBlank treats null, empty and whitespace-only strings alike; the message shows the
        // channel ID through its toString.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(String.format("Mandatory property 'recordsetStructure' is absent for channel '%s'", channelId));
        }
    }

}
