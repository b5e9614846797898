/*
 * Turns diff reports into text for Apache POI spreadsheet cells. fillDifferences walks the
 * old-version and new-version blocks of a DiffReport into two line lists, each with its own
 * running character budget of MAX_STR_LENGTH. fillDifferencesInner formats each block and
 * addStringToDifferences enforces the budget. printDifferences decides whether payload differences
 * are encoded, filled as they are, or replaced by a notice. It then writes the joined lists and
 * the message property differences into the given columns and stretches the row height to fit the
 * line count. The other helpers build a bordered, underlined link style and write truncated
 * hyperlink cells.
 */
package com.garravan.irt.common.report;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.common.util.encoding.PayloadEncoder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbstractReportBuilder {
    /**
     * Character cap used both for one cell's text and for each side's whole difference list.
     */
    private static final int MAX_STR_LENGTH = 16000;

    public static void fillDifferences(List<String> expectedDifferences, List<String> actualDifferences, DiffReport diffReport) {
        // The counter is wrapped so the helper methods can advance one shared total, because an
        // int argument could not be updated by the callee.
        Wrapper<Integer> currentLength = new Wrapper<>(0);
        for (List<DiffLine> element : diffReport.getOldVersionDifferences()) {
            // Once a truncation has pushed the counter to MAX_STR_LENGTH + 3, no further blocks
            // are read.
            if (currentLength.getItem() > MAX_STR_LENGTH) {
                break;
            }
            fillDifferencesInner(
                expectedDifferences,
                element,
                diffReport.getElementName(),
                diffReport.getFileType(),
                element.get(0).getNumber(),
                currentLength
            );
        }
        // Reset so the new-version side gets its own full 16000-character budget, independent of
        // the old side.
        currentLength.setItem(0);
        for (List<DiffLine> element : diffReport.getNewVersionDifferences()) {
            if (currentLength.getItem() > MAX_STR_LENGTH) {
                break;
            }
            fillDifferencesInner(
                actualDifferences,
                element,
                diffReport.getElementName(),
                diffReport.getFileType(),
                element.get(0).getNumber(),
                currentLength
            );
        }
    }

    /**
     * Returns an empty string for null. Text longer than the cap is cut to its first 16000
     * characters plus "...", for example 20000 characters in gives 16003 out.
     */
    protected String getStringForWritingToCell(String str) {
        if (str == null) {
            return "";
        }
        if (str.length() > MAX_STR_LENGTH) {
            return str.substring(0, MAX_STR_LENGTH) + "...";
        }
        return str;
    }

    /**
     * Each call creates a new style and a new font in the workbook, so callers should build it
     * once and reuse it.
     */
    protected XSSFCellStyle getLinkStyle(XSSFWorkbook workbook) {
        XSSFCellStyle linkStyle = workbook.createCellStyle();
        Font linkFont = workbook.createFont();
        // blue
        linkFont.setColor((short) 12);
        // single underline
        linkFont.setUnderline((byte) 1);
        linkStyle.setFont(linkFont);
        // thin borders
        linkStyle.setBorderTop((short) 1);
        linkStyle.setBorderBottom((short) 1);
        linkStyle.setBorderLeft((short) 1);
        linkStyle.setBorderRight((short) 1);
        linkStyle.setAlignment(HorizontalAlignment.CENTER);
        // vertically centered
        linkStyle.setVerticalAlignment((short) 1);
        return linkStyle;
    }

    protected void addLink(
        CreationHelper helper,
        XSSFCell cell,
        String text,
        String url,
        XSSFCellStyle linkStyle
    ) {
        // URL hyperlink
        Hyperlink testedLink = helper.createHyperlink(1);
        testedLink.setAddress(url);
        cell.setCellValue(getStringForWritingToCell(text));
        cell.setHyperlink(testedLink);
        cell.setCellStyle(linkStyle);
    }

    /**
     * The target cells must already exist in currentRow, because getCell is used without creating
     * them.
     */
    protected void printDifferences(
        ReceivedReportEntryItem receivedResult, XSSFRow currentRow, int expectedDiffCol,
        int actualDifCol, int msgPropDifCol, boolean encodeDifferences
    ) {
        List<String> expectedPayloadDifferences = new ArrayList<>();
        List<String> actualPayloadDifferences = new ArrayList<>();
        if (encodeDifferences) {
            // Dynamic configuration differences go through PayloadEncoder whenever encoding is
            // requested, whatever the payload file type.
            PayloadEncoder.encodeDynamicConfigurationDifferences(receivedResult.getDynamicConfigurationDifferences());
            // For types other than XML and JSON, differences are filled unencoded only to learn
            // whether any exist. If any do, both lists are emptied and only a notice goes into the
            // actual column.
            if (!FileType.XML.equals(receivedResult.getDifferences().getFileType()) &&
                !FileType.JSON.equals(receivedResult.getDifferences().getFileType())) {
                fillDifferences(
                    expectedPayloadDifferences,
                    actualPayloadDifferences,
                    receivedResult.getDifferences()
                );
                if (CollectionUtils.isNotEmpty(expectedPayloadDifferences) ||
                    CollectionUtils.isNotEmpty(actualPayloadDifferences)) {
                    expectedPayloadDifferences.clear();
                    actualPayloadDifferences.clear();
                    String confidentialDataMessage = String.format(
                        "Actual message has differences, but it has sensitive data and encoded preview is not available for type %s",
                        receivedResult.getDifferences().getFileType()
                    );
                    actualPayloadDifferences.add(confidentialDataMessage);
                }
            } else {
                // For XML and JSON the differences are encoded first and then formatted.
                PayloadEncoder.encodeOldAndNewDifferences(receivedResult.getDifferences());
                fillDifferences(
                    expectedPayloadDifferences,
                    actualPayloadDifferences,
                    receivedResult.getDifferences()
                );
            }
        } else {
            fillDifferences(
                expectedPayloadDifferences,
                actualPayloadDifferences,
                receivedResult.getDifferences()
            );
        }

        int maxSize = Math.max(expectedPayloadDifferences.size(), actualPayloadDifferences.size());
        // The original single-row height is kept before any scaling, so both scalings multiply the
        // base height. For example, with a height of 15 and 3 payload lines the row gets 45; with
        // 5 property lines it gets 75, not 225.
        float lineHeight = currentRow.getHeightInPoints();
        if (CollectionUtils.isNotEmpty(expectedPayloadDifferences) || CollectionUtils.isNotEmpty(actualPayloadDifferences)) {
            currentRow.setHeightInPoints(currentRow.getHeightInPoints() * maxSize);
            currentRow.getCell(expectedDiffCol).setCellValue(StringUtils.join(expectedPayloadDifferences, "\n"));
            currentRow.getCell(actualDifCol).setCellValue(StringUtils.join(actualPayloadDifferences, "\n"));
        }
        List<String> messagePropertyDifferences;
        // Dynamic configuration differences take priority, so when both lists are filled only they
        // are written and message property differences are ignored.
        if (CollectionUtils.isNotEmpty(receivedResult.getDynamicConfigurationDifferences())) {
            messagePropertyDifferences = receivedResult.getDynamicConfigurationDifferences();
        } else if (CollectionUtils.isNotEmpty(receivedResult.getMessagePropertiesDifferences())) {
            messagePropertyDifferences = receivedResult.getMessagePropertiesDifferences();
        } else {
            messagePropertyDifferences = null;
        }

        if (CollectionUtils.isNotEmpty(messagePropertyDifferences)) {
            currentRow.getCell(msgPropDifCol).setCellValue(StringUtils.join(messagePropertyDifferences, ";\n"));
            // The height scales with the message property lines instead of any earlier payload
            // scaling, when there are more of them.
            if (messagePropertyDifferences.size() > maxSize) {
                currentRow.setHeightInPoints(lineHeight * messagePropertyDifferences.size());
            }
        }
    }

    /**
     * Appends a header line and then the source lines of one diff block, skipping empty blocks.
     * The diff type name becomes its first letter in upper case with the rest lower case.
     */
    private static void fillDifferencesInner(
        List<String> differences,
        List<DiffLine> currentElem,
        String elementName,
        FileType fileType,
        int index,
        Wrapper<Integer> currentLength
    ) {
        if (CollectionUtils.isNotEmpty(currentElem)) {
            switch (fileType) {
                // For text and binary blocks the range end is index plus the character length of
                // the first line's source, minus 1. For example index 5 with a 3-character source
                // gives "5-7", and only that first source line is added.
                case TEXT:
                case BINARY:
                    String strForAdded = String.format(
                        "%s %s %s",
                        StringUtils.capitalize(currentElem.get(0).getDiffType().name().toLowerCase()),
                        elementName,
                        currentElem.get(0).getSourceLine().length() > 1 ? index + "-" + (index + currentElem.get(0).getSourceLine().length() - 1) : index
                    );
                    addStringToDifferences(differences, strForAdded, currentLength);
                    if (currentLength.getItem() < MAX_STR_LENGTH) {
                        addStringToDifferences(differences, currentElem.get(0).getSourceLine(), currentLength);
                    }
                    break;
                default:
                    strForAdded = String.format(
                        "%s %s on line%s %s",
                        StringUtils.capitalize(currentElem.get(0).getDiffType().name().toLowerCase()),
                        elementName,
                        currentElem.size() > 1 ? "s" : "",
                        currentElem.size() > 1 ? (index + 1) + "-" + (index + currentElem.size()) : index + 1
                    );
                    addStringToDifferences(differences, strForAdded, currentLength);
                    int startIndent = 4;
                    // Indents are relative to the block's first line, so the first line always
                    // gets startIndent.
                    int delta = currentElem.get(0).getIndent();
                    for (DiffLine diffLine : currentElem) {
                        if (currentLength.getItem() < MAX_STR_LENGTH) {
                            int indent = startIndent + diffLine.getIndent() - delta;
                            // Joining n null entries with a two-space separator yields n - 1
                            // separators, so indent 4 gives 6 spaces, indent 5 gives 8, and 0 or 1
                            // gives none. Negative indents are clamped to 0.
                            String indentString = StringUtils.join(new String[Math.max(indent, 0)], "  ");
                            addStringToDifferences(differences, indentString + diffLine.getSourceLine(), currentLength);
                        } else {
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * When the string would reach or pass the cap, only the remaining room is kept and "..." is
     * appended. For example, with a counter of 15990 a 30-character string adds 10 characters plus
     * "...". The counter is then set to 16003, above the cap, so the callers' checks of at least
     * the cap and below the cap stop all further additions.
     */
    private static void addStringToDifferences(List<String> differences, String str, Wrapper<Integer> currentLength) {
        if (currentLength.getItem() + str.length() >= MAX_STR_LENGTH) {
            differences.add(str.substring(0, MAX_STR_LENGTH - currentLength.getItem()) + "...");
            currentLength.setItem(MAX_STR_LENGTH + 3);
        } else {
            differences.add(str);
            currentLength.setItem(currentLength.getItem() + str.length());
        }
    }
}
