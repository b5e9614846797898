/*
 * Creates reports over HTTP and checks their exports. One report holds an inline quick label and
 * must list, read back and render as a one-page PDF. The other holds two stored reportlets whose
 * titles differ only in case and must give an XLS with a sheet for each.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** E2: a report with one quick label is created, listed, read and exported as PDF. */
class ReportsTest extends EvoTestBase {

    @Test
    void createListGetAndExportPdf() throws Exception {
        // One container on page 1, with position and size, holding a reportlet defined inline.
        String id = json("POST", "/reports", "{\"title\":\"Energy\",\"paper\":\"US_LETTER\",\"reportletContainers\":[{\"pageNumber\":1,"
                + "\"xLocation\":40,\"yLocation\":60,\"width\":300,\"height\":40,"
                + "\"reportlet\":{\"chartType\":\"QUICK_LABEL\",\"userData\":\"Monthly energy\"}}]}", 201).get("id").asText();

        assertTrue(json("GET", "/reports", null, 200).get("results").findValuesAsText("id").contains(id));
        assertEquals("Energy", json("GET", "/reports/" + id, null, 200).get("title").asText());

        HttpResponse<byte[]> pdf = call("admin", "admin", "GET", "/reports/" + id + "/pdf", "application/pdf", null);
        assertEquals(200, pdf.statusCode());
        // PDFBox loads the bytes; a single container on page 1 gives one page.
        try (PDDocument document = PDDocument.load(pdf.body())) {
            assertEquals(1, document.getNumberOfPages());
        }
    }

    /** E2: reportlets whose titles differ only in letter case each get a sheet of the XLS export. */
    @Test
    void titlesDifferingInCaseGetTheirOwnSheets() throws Exception {
        // The titles "Notes" and "notes" differ only in letter case.
        String first = json("POST", "/reportlets", "{\"title\":\"Notes\",\"chartType\":\"USER_TEXT\",\"userData\":\"First\"}", 201).get("id").asText();
        String second = json("POST", "/reportlets", "{\"title\":\"notes\",\"chartType\":\"USER_TEXT\",\"userData\":\"Second\"}", 201).get("id").asText();
        // Both containers refer to the stored reportlets by id alone.
        String id = json("POST", "/reports", "{\"title\":\"Notes\",\"paper\":\"US_LETTER\",\"reportletContainers\":["
                + "{\"pageNumber\":1,\"xLocation\":40,\"yLocation\":60,\"width\":300,\"height\":40,\"reportlet\":{\"id\":\"" + first + "\"}},"
                + "{\"pageNumber\":1,\"xLocation\":40,\"yLocation\":120,\"width\":300,\"height\":40,\"reportlet\":{\"id\":\"" + second + "\"}}]}", 201)
                .get("id").asText();

        HttpResponse<byte[]> xls = call("admin", "admin", "GET", "/reports/" + id + "/xls", "application/vnd.ms-excel", null);
        assertEquals(200, xls.statusCode());
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls.body()))) {
            // Sheet names in a workbook may not repeat when case is ignored, so two sheets mean
            // the export named them apart.
            assertEquals(2, workbook.getNumberOfSheets());
        }
    }
}
