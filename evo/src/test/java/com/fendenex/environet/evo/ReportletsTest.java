/*
 * Creates a group so the GROUP data has a row, then takes a TABLE reportlet through create, read,
 * rename, chart data, XLS export and delete. It checks each step through the JSON API and the XLS
 * through Apache POI.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** E3: a table reportlet over the groups is created, read, renamed, gives its chart data and XLS, and is deleted. */
class ReportletsTest extends EvoTestBase {

    @Test
    void tableReportletOverGroupsGivesChartDataAndXls() throws Exception {
        json("POST", "/groups", "{\"name\":\"Reportlet board\"}", 201);
        // One data definition over groups, with two entries whose labels become the table headers.
        String id = json("POST", "/reportlets", "{\"chartType\":\"TABLE\",\"title\":\"Boards\",\"dataDefs\":[{\"category\":\"GROUP\","
                + "\"entries\":[{\"name\":\"NAME\",\"label\":\"Board\"},{\"name\":\"PATH\",\"label\":\"Path\"}]}]}", 201).get("id").asText();
        assertEquals("Boards", json("GET", "/reportlets/" + id, null, 200).get("title").asText());
        // Renaming reads the whole reportlet, changes only the title and PUTs the full object
        // back.
        json("PUT", "/reportlets/" + id, ((ObjectNode) json("GET", "/reportlets/" + id, null, 200)).put("title", "All boards").toString(), 200);
        assertEquals("All boards", json("GET", "/reportlets/" + id, null, 200).get("title").asText());

        String data = json("GET", "/reportlets/" + id + "/chart-data", null, 200).toString();
        assertTrue(data.contains("Reportlet board"), data);

        HttpResponse<byte[]> xls = call("admin", "admin", "GET", "/reportlets/" + id + "/xls", "application/vnd.ms-excel", null);
        assertEquals(200, xls.statusCode());
        // WorkbookFactory detects the workbook format from the bytes.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xls.body()))) {
            StringBuilder cells = new StringBuilder();
            for (Row row : workbook.getSheetAt(0)) {
                // Each cell is formatted as displayed and followed by '|'. The expected text means
                // the two header labels are followed directly by the group's name as the next
                // cell.
                row.forEach(cell -> cells.append(new DataFormatter().formatCellValue(cell)).append('|'));
            }
            assertTrue(cells.toString().contains("Board|Path|Reportlet board|"), cells.toString());
        }

        // The delete answers 204, and a later GET of the same id gives 404.
        json("DELETE", "/reportlets/" + id, null, 204);
        assertEquals(404, call("admin", "admin", "GET", "/reportlets/" + id, "application/json", null).statusCode());
    }
}
