package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

/**
 * E10: the update scripts that UpdateServiceListener runs at start log in as the configured Niagara
 * admin and bring a 1.3.0 database to 1.4.2; the 1.4.0 script moves the html of a user text into
 * its font data.
 */
class UpdateScriptsTest extends EvoTestBase {

    @Test
    void updateScriptsRunAsTheConfiguredAdmin() throws Exception {
        String html = "<span style=\\\"font-family: 'Courier', font-size: 12, color: red, font-weight: bold, font-style: italic\\\">Hello<br/>world</span>";
        String reportletId = json("POST", "/reportlets", "{\"title\":\"Notes\",\"chartType\":\"USER_TEXT\",\"userData\":\"" + html + "\"}", 201)
                .get("id").asText();
        try (Connection c = DriverManager.getConnection(DB + DATABASE, "root", ""); Statement s = c.createStatement()) {
            s.executeUpdate("update schema_version set version = '1.3.0'");

            new UpdateServiceListener().contextInitialized(new ServletContextEvent(app.getServletContext()));

            try (ResultSet version = s.executeQuery("select version from schema_version")) {
                version.next();
                assertEquals("1.4.2", version.getString(1));
            }
        }
        JsonNode reportlet = json("GET", "/reportlets/" + reportletId, null, 200);
        assertEquals("Hello\nworld", reportlet.get("userData").asText());
        assertEquals("COURIER", reportlet.get("fontData").get("family").asText());
        assertEquals(12, reportlet.get("fontData").get("size").asInt());
    }
}
