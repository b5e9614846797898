/*
 * Prepares report data for the renderers. It sorts a report's reportlet containers into reading
 * order and turns a table reportlet's data, fetched through ReportletDataService, into a
 * rectangular grid of strings. The service is injected lazily.
 */
package com.fendenex.environet.evo.render;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Report content in the order and shape the renderers need.
 */
@Service
public class RendererDataHelper {

    private final ReportletDataService reportletDataService;

    public RendererDataHelper(@Lazy ReportletDataService reportletDataService) {
        this.reportletDataService = reportletDataService;
    }

    /** The report's containers by page, then top to bottom, then left to right. */
    public List<ReportletContainerDto> sortReportletContainers(ReportDto reportDto) {
        // A null report or a null container list gives null rather than an empty list, so callers
        // must check for it.
        if (reportDto == null || reportDto.getReportletContainers() == null) {
            return null;
        }
        // The copy is sorted, so the report's own list keeps its order.
        List<ReportletContainerDto> sorted = new ArrayList<>(reportDto.getReportletContainers());
        // For example, on page 1 with y 0, a container at x 10 sorts before one at x 200. Every
        // container on page 2 comes after every one on page 1.
        sorted.sort(Comparator.comparingInt(ReportletContainerDto::getPageNumber)
                .thenComparingInt(ReportletContainerDto::getYLocation)
                .thenComparingInt(ReportletContainerDto::getXLocation));
        return sorted;
    }

    /** The table of a table reportlet: the header row, the data rows, then the summary rows. */
    public String[][] getTableContent(ReportletDto reportletDto) {
        ReportletDataDto data = reportletDataService.getReportletData(reportletDto);
        if (data == null || data.getTableData() == null || data.getTableData().getHeaders() == null) {
            // With no data, no table or no headers, the result is an empty grid, so a table
            // without headers renders nothing even when it has rows.
            return new String[0][0];
        }
        ReportletDataDto.TableData table = data.getTableData();
        List<String[]> rows = new ArrayList<>();
        // The header count sets the width of every row in the grid.
        int cols = table.getHeaders().size();
        rows.add(table.getHeaders().toArray(new String[0]));
        addRows(rows, table.getRows(), cols);
        addRows(rows, table.getSummaryRows(), cols);
        return rows.toArray(new String[0][]);
    }

    private void addRows(List<String[]> target, List<List<String>> rows, int cols) {
        if (rows == null) {
            return;
        }
        for (List<String> row : rows) {
            String[] cells = new String[cols];
            for (int i = 0; i < cols; i++) {
                // Cells are padded or cut to the header width, and a null row or null cell becomes
                // an empty string. For example, with 3 headers, ["a", null] becomes ["a", "", ""]
                // and ["a", "b", "c", "d"] loses "d".
                cells[i] = row != null && i < row.size() && row.get(i) != null ? row.get(i) : "";
            }
            target.add(cells);
        }
    }
}
