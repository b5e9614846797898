/*
 * Schedules a daily PDF report for the coming minute, then polls the station's mail folder until a
 * mail with the report's subject appears, and checks its recipient and single-page PDF. It also
 * checks the 400 messages for refused schedule values. mails reads each JSON file in the folder at
 * each poll, so mails from earlier runs are skipped by subject.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

/**
 * E9: a report scheduled a minute ahead runs as the configured Niagara admin, and its PDF is
 * mailed through the station's /station/email (the attachment passes the station's shared folder).
 */
class ScheduledReportTest extends EvoTestBase {

    @Test
    void scheduledReportIsMailedThroughTheStation() throws Exception {
        // A random title makes the subject unique, so only this run's mail matches.
        String title = "Energy " + UUID.randomUUID();
        LocalTime at = LocalTime.now().plusSeconds(70); // its minute starts 10 to 70 seconds from now
        // The time is written as hour:minute with no seconds, so the run falls at the start of
        // that minute.
        json("POST", "/reports", "{\"title\":\"" + title + "\",\"reportletContainers\":[{\"pageNumber\":1,\"xLocation\":40,"
                + "\"yLocation\":60,\"width\":300,\"height\":40,\"reportlet\":{\"chartType\":\"QUICK_LABEL\",\"userData\":\"Daily\"}}],"
                + "\"sched\":[{\"scheduleType\":\"DAILY\",\"time\":\"" + at.getHour() + ":" + at.getMinute()
                + "\",\"email\":\"ops@example.com\",\"fileFormat\":\"PDF\"}]}", 201);

        // Each mail sent through the station is expected as a JSON file in this folder.
        Path mails = BASE.resolve("target/niagara/daemonhome/stations/evo/mail");
        // Up to 90 one-second polls cover the run, which falls at most 70 seconds ahead.
        for (int i = 0; i < 90; i++) {
            for (JsonNode mail : mails(mails)) {
                if (mail.path("subject").asText().equals("Scheduled Report: " + title)) {
                    assertEquals("ops@example.com", mail.path("toAddresses").asText());
                    // The attachment is decoded from Base64 and loaded as a PDF.
                    try (PDDocument pdf = PDDocument.load(Base64.getDecoder().decode(mail.path("attachmentBase64").asText()))) {
                        assertEquals(1, pdf.getNumberOfPages());
                    }
                    return;
                }
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("No mail of the scheduled report reached the station");
    }

    @Test
    void scheduleValuesTheCodeRefuses() throws Exception {
        // Day 32 is past any month, "noon" is not a clock time, and the save folder does not
        // exist.
        assertEquals("Schedule: invalid day of month: 32.", refusal("{\"scheduleType\":\"MONTHLY\",\"dayOfMonth\":32,\"time\":\"1:00\"}"));
        assertEquals("Schedule: invalid time format: noon.", refusal("{\"scheduleType\":\"DAILY\",\"time\":\"noon\"}"));
        assertEquals("File location does not exist.", refusal("{\"scheduleType\":\"DAILY\",\"time\":\"1:00\",\"saveLoc\":\"/no/such/folder\"}"));
    }

    /** The 400 answer's message to a report with the schedule. */
    private static String refusal(String schedule) throws Exception {
        // With no containers, only the schedule can cause the refusal.
        HttpResponse<byte[]> response = call("admin", "admin", "POST", "/reports", "application/json",
                "{\"title\":\"Refused\",\"reportletContainers\":[],\"sched\":[" + schedule + "]}");
        assertEquals(400, response.statusCode());
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    private static List<JsonNode> mails(Path folder) throws Exception {
        // The folder may not exist before the first mail, which gives an empty list.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        // Files.list is closed by the try, after toList has read every entry.
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> {
                try {
                    return JSON.readTree(file.toFile());
                } catch (Exception e) {
                    // A file that cannot be read as JSON becomes an empty object, whose subject is
                    // empty, so it matches nothing on this poll.
                    return JSON.createObjectNode();
                }
            }).toList();
        }
    }
}
