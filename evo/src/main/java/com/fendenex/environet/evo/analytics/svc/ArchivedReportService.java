/*
 * Writes a rendered report's bytes into the file store under archivedReports/<report id>/,
 * creating the folders when needed. A missing store location or a failed write ends in
 * EvoIOException, and a successful write is logged with the full target path.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.svc.JndiService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Keeps a copy of each rendered report of an auto-archived report in the file store, under
 * archivedReports/&lt;report id&gt;/.
 */
@Service
public class ArchivedReportService {

    static final String ARCHIVE_DIR = "archivedReports";

    public void createArchivedReport(ReportDto reportDto, byte[] fileBytes, FileType fileType) {
        if (JndiService.FILE_STORE_LOCATION == null) {
            throw new EvoIOException("No file store location is configured");
        }
        // The extension is the FileType constant name in lower case; Locale.ROOT keeps it the same
        // under any server default locale, so a Turkish locale cannot turn "PDF" into a dotless-i
        // spelling.
        String fileName = FileStore.getSafeUniqueFileName(reportDto.getTitle(), fileType.name().toLowerCase(Locale.ROOT), "report");
        Path target = Paths.get(JndiService.FILE_STORE_LOCATION, ARCHIVE_DIR, String.valueOf(reportDto.getId()), fileName);
        try {
            // createDirectories also succeeds when the folders already exist, so later archives of
            // the same report share one folder.
            Files.createDirectories(target.getParent());
            Files.write(target, fileBytes);
            EvoLogger.info("Archived report " + reportDto.getId() + " as " + target);
        } catch (IOException e) {
            throw new EvoIOException("Cannot archive report " + reportDto.getId(), e);
        }
    }
}
