/*
 * Turns parsed CSV rows into one TagToImport per distinct tag name, each listing the tracked
 * objects the tag should be attached to. Every non-blank tag cell links to the row's integration
 * object, an ICO on PRO and otherwise a CPI iFlow. It also links to the sender and receiver
 * channels when their columns were resolved. Problems in a row are collected as error messages
 * instead of aborting the import.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.AggregateRequestDataPerTagResult;
import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagToImport;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class TagsImportRequestDataAggregator {

    /**
     * Tags are merged across rows by exact name, so the same name in two rows extends one
     * TagToImport. The returned list follows HashMap iteration order, not CSV order.
     */
    AggregateRequestDataPerTagResult aggregateRequestDataPerTag(ParseCsvPayloadResult parseCsvPayloadResult, Platform agentPlatform) {
        AggregateRequestDataPerTagResult result = new AggregateRequestDataPerTagResult();
        Map<String, TagToImport> tagsToImportMap = new HashMap<>();

        TrackedObjectType typeOfIntegrationObject = agentPlatform.equals(Platform.PRO) ? TrackedObjectType.ICO : TrackedObjectType.CPI_IFLOW;
        for (int rowInd = 0; rowInd < parseCsvPayloadResult.getCsvRows().size(); rowInd++) {
            String[] csvRow = parseCsvPayloadResult.getCsvRows().get(rowInd);
            try {
                // A row may hold several tag columns, and each non-blank one gets the same object
                // links.
                for (int tagNameColumnIndex : parseCsvPayloadResult.getTagNameColumnIndexes()) {
                    // An out-of-range tag column only records an error and moves to the next tag
                    // column. It does not count the row as skipped.
                    if (tagNameColumnIndex >= csvRow.length) {
                        result.getErrorMessages().add(
                            String.format(
                                "It's impossible to fetch tag name information from the data row with index %d because row has %s elements, " +
                                    "but index of tag name column is %s",
                                rowInd, csvRow.length, tagNameColumnIndex
                            )
                        );
                        continue;
                    }
                    String tagName = csvRow[tagNameColumnIndex];
                    if (StringUtils.isBlank(tagName)) {
                        continue;
                    }

                    // The tag is registered before its links are added, so if a later link throws,
                    // whatever this row already added stays.
                    TagToImport tagToImport = tagsToImportMap.computeIfAbsent(tagName, TagToImport::fromTagName);
                    addLinkToObject(
                        tagToImport, csvRow, parseCsvPayloadResult.getIntegrationObjectNameColumnIndexes(), typeOfIntegrationObject
                    );
                    if (ArrayUtils.isNotEmpty(parseCsvPayloadResult.getSenderChannelNameColumnIndexes())) {
                        addLinkToObject(tagToImport, csvRow, parseCsvPayloadResult.getSenderChannelNameColumnIndexes(), TrackedObjectType.CHANNEL);
                    }
                    if (ArrayUtils.isNotEmpty(parseCsvPayloadResult.getReceiverChannelNameColumnIndexes())) {
                        addLinkToObject(tagToImport, csvRow, parseCsvPayloadResult.getReceiverChannelNameColumnIndexes(), TrackedObjectType.CHANNEL);
                    }
                }
            } catch (Exception ex) {
                // Any other exception, such as an object column index past the row end, abandons
                // the rest of the row and counts it as skipped.
                String errorMessage = String.format("Couldn't parse row with index %d: %s", rowInd, ex.getMessage());
                result.getErrorMessages().add(errorMessage);
                result.incCountOfSkippedRows();
                log.warn(errorMessage, ex);
            }
        }

        result.getTagsToImport().addAll(tagsToImportMap.values());

        return result;
    }

    /**
     * A single-column name is linked only when it is non-blank. Multi-part names are trimmed part
     * by part and joined with "|", so " SYS ", "Svc", "Ch1" gives "SYS|Svc|Ch1".
     */
    private void addLinkToObject(
        TagToImport tagToImport,
        String[] csvRow,
        int[] objectNameColumnIndexes,
        TrackedObjectType objectType
    ) {
        List<String> objectNameParts = new ArrayList<>();
        for (int objectNameColumnIndex : objectNameColumnIndexes) {
            // The index is not range-checked, so an index past the row end throws
            // ArrayIndexOutOfBoundsException. The caller then turns that into a skipped row.
            objectNameParts.add(csvRow[objectNameColumnIndex].trim());
        }
        if (objectNameParts.size() == 1) {
            if (StringUtils.isBlank(objectNameParts.get(0))) {
                return;
            }
            tagToImport.getObjectsWhereTagShouldBeAttached().add(
                TrackedObjectShortInfo.builder()
                    .name(objectNameParts.get(0))
                    .trackedObjectType(objectType)
                    .build()
            );
            return;
        }

        // a channel whose third name part is blank is not linked
        if (objectType.equals(TrackedObjectType.CHANNEL) && objectNameParts.size() > 2 && StringUtils.isBlank(objectNameParts.get(2))) {
            return;
        }
        tagToImport.getObjectsWhereTagShouldBeAttached().add(
            TrackedObjectShortInfo.builder()
                .name(StringUtils.join(objectNameParts, "|"))
                .trackedObjectType(objectType)
                .build()
        );
    }

}
