package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J54: the report of a ticket is built from TicketReportTemplate.xlsx and downloads as a workbook. */
class TicketReportJobTest extends JobTestBase {

    @Autowired
    private LandscapeDao landscapeDao;

    @Autowired
    private TicketDao ticketDao;

    @Test
    void j54TicketReportIsAWorkbookWithTheTicketsInformation() throws Exception {
        // ticket creation is licence-checked: the landscape and the ticket go in behind the check
        Landscape landscape = new Landscape();
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setName("Report landscape");
        landscape.setPlatform(Platform.CPI);
        landscape.setAdditionalData("{}");
        landscapeDao.insert(landscape, false);
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORGANIZATION);
        ticket.setName("Order interface change");
        ticket.setTicketType(TicketType.DEVELOPMENT);
        ticket.setStatus(TicketStatus.IN_PROGRESS);
        ticket.setTechnicalTicketId("T-54");
        ticket.setTargetLandscapeId(landscape.getId());
        ticket.setCreationDate(new Date());
        ticket.setCreatedBy("superUser");
        ticket.setAdditionalData("{}");
        ticketDao.insert(ticket, false);

        String token = signIn();
        call(HttpMethod.POST, "/api/ticket/" + ticket.getId() + "/build-report", token, null);
        try (XSSFWorkbook workbook = awaitReport(ticket.getId(), token)) {
            XSSFSheet information = workbook.getSheetAt(0);
            assertThat(information.getRow(3).getCell(1).getStringCellValue()).isEqualTo("T-54");
            assertThat(information.getRow(4).getCell(1).getStringCellValue()).isEqualTo("Order interface change");
            assertThat(information.getRow(6).getCell(1).getStringCellValue()).isEqualTo(TicketStatus.IN_PROGRESS.getName());
            assertThat(workbook.getNumberOfSheets()).isEqualTo(5);
        }
    }

    /** The report is built by a seda route: waits until it is listed as finished, then downloads it. */
    private XSSFWorkbook awaitReport(String ticketId, String token) throws Exception {
        for (int attempt = 0; attempt < 60; attempt++) {
            List<Map<String, Object>> reports = (List<Map<String, Object>>) call(HttpMethod.GET, "/api/ticket/" + ticketId + "/reports", token, null).get("data");
            if (!reports.isEmpty() && String.valueOf(reports.get(0).get("additionalData")).contains("\"finished\":true")) {
                byte[] report = exchange(HttpMethod.GET, "/api/ticket/report/" + reports.get(0).get("id"), token, null, byte[].class).getBody();
                return new XSSFWorkbook(new ByteArrayInputStream(report));
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The ticket report was not built");
    }
}
