/*
 * Checks the alarm summaries endpoint against alarms placed directly in the Niagara test server:
 * two in Fire, one of them acknowledged, and one in Info Alarm Class should give two ordered
 * summaries with matching counts, a lookup by an id that holds spaces, and a 404 for a category
 * that has no alarms.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** E4: the alarm summaries of the Niagara server, one per category, carry its figures. */
class AlarmSummariesTest extends EvoTestBase {

    /**
     * The cookie manager keeps the session from the /login post for the later /alarms posts.
     */
    private final HttpClient station = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @Test
    void summariesCarryTheCountsOfTheirCategory() throws Exception {
        // evo has no API that raises alarms: they are put into the Niagara stand-in as the station holds them
        postToStation("/login", "{\"username\":\"admin\",\"password\":\"admin\"}");
        postToStation("/alarms", "{\"categoryId\":\"Fire\"}");
        postToStation("/alarms", "{\"categoryId\":\"Fire\",\"acknowledged\":true}");
        postToStation("/alarms", "{\"categoryId\":\"Info Alarm Class\"}");

        // Ordering by categoryId puts Fire first, since F sorts before I.
        JsonNode summaries = json("GET", "/alarm-summaries?$orderby=categoryId", null, 200).get("results");
        assertEquals(2, summaries.size(), summaries.toString());
        assertEquals("Fire", summaries.get(0).get("categoryId").asText());
        // Fire holds two alarms, and only the one posted without acknowledged counts as
        // unacknowledged.
        assertEquals(2, summaries.get(0).get("alarmCount").asInt());
        assertEquals(1, summaries.get(0).get("unacknowledgedCount").asInt());

        // the built-in class: its id holds spaces
        JsonNode info = json("GET", "/alarm-summaries/Info%20Alarm%20Class", null, 200);
        assertEquals(1, info.get("alarmCount").asInt());
        assertEquals(1, info.get("links").size());
        // No alarm was posted in Smoke, so it has no summary.
        assertEquals(404, call("admin", "admin", "GET", "/alarm-summaries/Smoke", "application/json", null).statusCode());
    }

    private void postToStation(String path, String body) throws Exception {
        HttpResponse<String> response = station.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + System.getProperty("niagara.port") + "/evo/api" + path))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Integer division accepts any 2xx status: 201 / 100 gives 2, while 404 / 100 gives 4.
        assertEquals(2, response.statusCode() / 100, response.body());
    }
}
