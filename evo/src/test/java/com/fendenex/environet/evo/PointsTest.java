/*
 * End-to-end test of the points API as admin. It creates a group to get a collection id and
 * creates a constant numeric point in that collection. It then checks that the point appears in
 * the list, reads back by id, and shows up in the CSV export.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** E6: points are created, listed, read and exported as CSV. */
class PointsTest extends EvoTestBase {

    @Test
    void createListGetAndExportCsv() throws Exception {
        // a point belongs to a collection: the one of a group
        String collectionId = json("POST", "/groups", "{\"name\":\"Site\"}", 201).get("collectionId").asText();
        JsonNode created = json("POST", "/points", "{\"name\":\"Supply temperature\",\"pointType\":\"NUMERIC\",\"collectionId\":\""
                + collectionId + "\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"21.5\"}}", 201);
        String id = created.get("id").asText();

        JsonNode list = json("GET", "/points", null, 200);
        // findValuesAsText collects every id field anywhere under results, so the check holds
        // whatever order the list comes back in.
        assertTrue(list.get("results").findValuesAsText("id").contains(id), list.toString());
        assertEquals("Supply temperature", json("GET", "/points/" + id, null, 200).get("name").asText());

        // The same path with Accept set to text/csv selects the CSV export.
        HttpResponse<byte[]> csv = call("admin", "admin", "GET", "/points", "text/csv", null);
        assertEquals(200, csv.statusCode());
        assertTrue(new String(csv.body(), StandardCharsets.UTF_8).contains("Supply temperature"));
    }
}
