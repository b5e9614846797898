/*
 * Builds one unified-diff text that shows how the files inside one zip archive differ from those
 * in another. Both archives are unpacked into name-to-bytes maps, and directory entries are
 * dropped and the names sorted. Three passes then append to one StringBuilder: files present in
 * both archives, files only in the old one, and files only in the new one. The first pass records
 * matched names in a shared set that the later two passes read, so it must run before them. Text
 * files are diffed line by line, while .zip and .jar entries are reduced to a single MD5 checksum
 * row before diffing.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service is responsible for building unified diff between two binary content
 * which will be used for comparing two zip archives.
 */
@Service
public class DiffUtilsComparisonService implements DiffUtilsComparisonServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(DiffUtilsComparisonService.class);

    /**
     * For building diff between two zip archives consists of steps listed below:
     * <p>
     * - Extract zip entries from given objects to HashMap
     * - Sort file names from HashMaps by alphabetical way
     * - Compare files with the same names and build diff else put diff that file was deleted or added
     */
    @Override
    public String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldArchive, byte[] newArchive) {
        // Any exception raised while reading the archives or building the diff is wrapped in an
        // ApplicationException that keeps the cause.
        try {
            Map<String, byte[]> oldFilesMap = extractZipEntries(oldArchive);
            List<String> sortedOldFileNames = filterAndSortFileNames(oldFilesMap);

            Map<String, byte[]> newFilesMap = extractZipEntries(newArchive);
            List<String> sortedNewFileNames = filterAndSortFileNames(newFilesMap);

            StringBuilder unifiedDiff = new StringBuilder();
            // Filled by the changed-files pass; the deleted and new passes skip every name it
            // holds, so a file appears in only one section of the output.
            Set<String> fileNamesExistedInBothObjects = new HashSet<>();

            buildUnifiedDiffForChangedFiles(
                sortedOldFileNames,
                oldFilesMap,
                sortedNewFileNames,
                newFilesMap,
                unifiedDiff,
                fileNamesExistedInBothObjects
            );

            // These two passes rely on the set completed above, so the output lists changed files
            // first, then deleted files, then new files, each group in sorted order.
            buildUnifiedDiffForDeletedFiles(sortedOldFileNames, oldFilesMap, unifiedDiff, fileNamesExistedInBothObjects);
            buildUnifiedDiffForNewFiles(sortedNewFileNames, newFilesMap, unifiedDiff, fileNamesExistedInBothObjects);
            return unifiedDiff.toString();
        } catch (Exception ex) {
            throw new ApplicationException("Can't build unified diff between two archives: ", ex);
        }
    }

    /**
     * A null archive yields an empty map, so comparing against a missing archive reports every
     * file of the other side as deleted or added. If an entry name repeats, the later entry's
     * bytes replace the earlier ones.
     */
    private Map<String, byte[]> extractZipEntries(byte[] content) throws IOException {
        if (content == null) {
            return new HashMap<>();
        }
        Map<String, byte[]> fileNameToContent = new HashMap<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                fileNameToContent.put(zipEntry.getName(), IOUtils.toByteArray(zipInputStream));
            }
        }
        return fileNameToContent;
    }

    /**
     * Names ending with "/" are directory markers and are removed. The rest are sorted in natural
     * String order, which is case-sensitive, so "B.txt" sorts before "a.txt".
     */
    private List<String> filterAndSortFileNames(Map<String, byte[]> fileNamesMap) {
        List<String> sortedOldFileNames = new ArrayList<>(fileNamesMap.keySet());
        CollectionUtils.filter(sortedOldFileNames, fileName -> !fileName.endsWith("/"));
        Collections.sort(sortedOldFileNames);
        return sortedOldFileNames;
    }

    private void buildUnifiedDiffForChangedFiles(List<String> sortedOldFileNames, Map<String, byte[]> oldFilesMap,
                                                 List<String> sortedNewFileNames, Map<String, byte[]> newFilesMap,
                                                 StringBuilder unifiedDiff, Set<String> fileNamesExistedInBothIFlows) {
        // Names in each list are unique map keys, so each old name matches at most one new name.
        // The inner scan makes this pass proportional to the product of the two list sizes.
        for (String oldFileName : sortedOldFileNames) {
            for (String newFileName : sortedNewFileNames) {
                if (!oldFileName.equals(newFileName)) {
                    continue;
                }
                fileNamesExistedInBothIFlows.add(oldFileName);
                List<String> oldFileRows = new ArrayList<>();
                Patch<String> diff;
                // Binary files become a one-row list holding their checksum, so two different
                // archives produce a single changed row and identical ones produce no change.
                if (isTextFile(oldFileName)) {
                    oldFileRows.addAll(splitTextContentByNewLines(oldFilesMap, oldFileName));
                    List<String> newFileRows = splitTextContentByNewLines(newFilesMap, newFileName);
                    diff = DiffUtils.diff(oldFileRows, newFileRows);
                } else {
                    String oldFileCheckSum = buildChecksumContentForBinaryFiles(oldFilesMap.get(oldFileName));
                    String newFileCheckSum = buildChecksumContentForBinaryFiles(newFilesMap.get(newFileName));
                    oldFileRows.add(oldFileCheckSum);
                    diff = DiffUtils.diff(Collections.singletonList(oldFileCheckSum), Collections.singletonList(newFileCheckSum));
                }
                // Five unchanged rows of context are kept around each change. oldFileRows is
                // passed as the original text that the hunks are drawn from, which is why both
                // branches fill it.
                List<String> diffs = UnifiedDiffUtils.generateUnifiedDiff(oldFileName, newFileName, oldFileRows, diff, 5);

                unifiedDiff.append(StringUtils.join(diffs, "\n")).append("\n");
            }
        }
    }

    private void buildUnifiedDiffForDeletedFiles(List<String> sortedOldFileNames, Map<String, byte[]> oldFilesMap,
                                                 StringBuilder unifiedDiff, Set<String> fileNamesExistedInBothIFlows) {
        for (String oldFileName : sortedOldFileNames) {
            if (fileNamesExistedInBothIFlows.contains(oldFileName)) {
                continue;
            }
            List<String> oldFileRows = getFileRowsForComparison(oldFilesMap, oldFileName);

            // Diffing against an empty list turns every row of the old file into a removal. The
            // mode line is appended after the hunk and is the same fixed mode for every file.
            Patch<String> diff = DiffUtils.diff(oldFileRows, new ArrayList<>());
            List<String> diffs = UnifiedDiffUtils.generateUnifiedDiff(oldFileName, oldFileName, oldFileRows, diff, 5);

            unifiedDiff.append(StringUtils.join(diffs, "\n")).append("\n");
            unifiedDiff.append("deleted file mode 100644\n");
        }
    }

    private void buildUnifiedDiffForNewFiles(List<String> sortedNewFileNames, Map<String, byte[]> newFilesMap,
                                             StringBuilder unifiedDiff, Set<String> fileNamesExistedInBothIFlows) {
        for (String newFileName : sortedNewFileNames) {
            if (fileNamesExistedInBothIFlows.contains(newFileName)) {
                continue;
            }
            List<String> newFileRows = getFileRowsForComparison(newFilesMap, newFileName);
            // Mirrors the deleted pass: every row is an insertion against an empty original,
            // followed by a new-file mode line.
            Patch<String> diff = DiffUtils.diff(new ArrayList<>(), newFileRows);
            List<String> diffs = UnifiedDiffUtils.generateUnifiedDiff(newFileName, newFileName, new ArrayList<>(), diff, 5);

            unifiedDiff.append(StringUtils.join(diffs, "\n")).append("\n");
            unifiedDiff.append("new file mode 100644\n");
        }
    }

    /**
     * Used by both the deleted and the new passes; it applies the same text-or-checksum choice as
     * the changed-files pass.
     */
    private List<String> getFileRowsForComparison(Map<String, byte[]> filesMap, String fileName) {
        List<String> newFileRows = new ArrayList<>();
        if (isTextFile(fileName)) {
            newFileRows.addAll(splitTextContentByNewLines(filesMap, fileName));
        } else {
            String newFileCheckSum = buildChecksumContentForBinaryFiles(filesMap.get(fileName));
            newFileRows.add(newFileCheckSum);
        }
        return newFileRows;
    }

    private List<String> splitTextContentByNewLines(Map<String, byte[]> filesMap, String fileName) {
        String stringContent = new String(filesMap.get(fileName), StandardCharsets.UTF_8);
        // Carriage returns are removed so CRLF and LF files compare equal. split drops trailing
        // empty strings, so "a\r\nb\n" gives ["a", "b"], while empty content gives one empty row.
        String[] splitContentLines = stringContent.replace("\r", "").split("\n");
        return Arrays.asList(splitContentLines);
    }

    /**
     * Only the .zip and .jar suffixes count as binary, and they are matched case-sensitively;
     * every other name, images included, is decoded as UTF-8 text.
     */
    private boolean isTextFile(String file) {
        return !file.endsWith(".zip") && !file.endsWith(".jar");
    }

    private String buildChecksumContentForBinaryFiles(byte[] content) {
        return String.format("Checksum: %s", DigestUtils.md5Hex(content));
    }
}
