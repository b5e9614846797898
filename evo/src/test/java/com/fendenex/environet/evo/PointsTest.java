/*
 * Tests the points API end to end: each point is created in the collection of a newly created
 * group, then listed, read, exported or refused. It also checks that a points-list query written
 * back into a URI keeps its filter intact. JSON and CSV come from the same /points path, chosen by
 * the Accept type passed to call.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendenex.environet.evo.query.QueryBuilder;

import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** E6: points are created, listed, read and exported as CSV. */
class PointsTest extends EvoTestBase {

    @Test
    void createListGetAndExportCsv() throws Exception {
        // a point belongs to a collection: the one of a group
        String collectionId = json("POST", "/groups", "{\"name\":\"Site\"}", 201).get("collectionId").asText();
        // The CONSTANT value source takes the formula "21.5" as its value.
        JsonNode created = json("POST", "/points", "{\"name\":\"Supply temperature\",\"pointType\":\"NUMERIC\",\"collectionId\":\""
                + collectionId + "\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"21.5\"}}", 201);
        String id = created.get("id").asText();

        JsonNode list = json("GET", "/points", null, 200);
        // findValuesAsText gathers every id under results, so the check holds wherever the point
        // is in the list.
        assertTrue(list.get("results").findValuesAsText("id").contains(id), list.toString());
        assertEquals("Supply temperature", json("GET", "/points/" + id, null, 200).get("name").asText());

        // Same path as the JSON list; only the Accept type differs.
        HttpResponse<byte[]> csv = call("admin", "admin", "GET", "/points", "text/csv", null);
        assertEquals(200, csv.statusCode());
        assertTrue(new String(csv.body(), StandardCharsets.UTF_8).contains("Supply temperature"));
    }

    @Test
    void aNumericPointWithALimitIsCreatedWithItsAlarmOn() throws Exception {
        // E6: a numeric point's alarm is on when one of its limits is
        String collectionId = json("POST", "/groups", "{\"name\":\"Plant room\"}", 201).get("collectionId").asText();
        // Only highLimitEnabled and highLimit are sent; no enabled flag is given for the alarm.
        String id = json("POST", "/points", "{\"name\":\"Return temperature\",\"pointType\":\"NUMERIC\",\"collectionId\":\"" + collectionId
                + "\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"21.5\"},"
                + "\"alarmConfig\":{\"highLimitEnabled\":true,\"highLimit\":\"30\"}}", 201).get("id").asText();
        JsonNode alarm = json("GET", "/points/" + id, null, 200).get("alarmConfig");
        // The server turned the alarm on because a limit is enabled.
        assertTrue(alarm.path("enabled").asBoolean(), alarm.toString());
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aDerivedFormulaEndingInAnOpenBraceIsRefused() throws Exception {
        // E6: the formula parser steps past the unclosed brace at the end instead of reading it again forever
        String collectionId = json("POST", "/groups", "{\"name\":\"Plant\"}", 201).get("collectionId").asText();
        // The formula "1+{" ends in an unclosed brace. The separate-thread timeout above fails the
        // test after 60 seconds instead of letting a parser that never returns hang the run.
        HttpResponse<byte[]> refused = call("admin", "admin", "POST", "/points", "application/json", "{\"name\":\"Return temperature\","
                + "\"pointType\":\"NUMERIC\",\"collectionId\":\"" + collectionId + "\",\"proxyConfig\":{\"valueSource\":\"DERIVED\","
                + "\"derivedFormula\":\"1+{\"}}");
        assertEquals(400, refused.statusCode());
    }

    // E6: the query of a points list written back into a URI

    @Test
    void e6FilterWithSpacesQuotesAndAmpersandIsEncodedIntoTheUri() {
        // Round trip: request map to query, query to request parameters, parameters into the URI.
        String uri = QueryBuilder.addParametersToUri("http://127.0.0.1/points",
                QueryBuilder.toRequestParameters(QueryBuilder.buildFromRequestParameters(Map.of("$filter", "name eq 'A & B'"))));
        // The raw query is split on every literal &, so the & inside 'A & B' must be
        // percent-encoded or the pair count grows.
        String[] pairs = URI.create(uri).getRawQuery().split("&");
        // Three pairs with $filter third means the builder adds two parameters ahead of it.
        assertEquals(3, pairs.length, uri);
        assertEquals("$filter=name eq 'A & B'", URLDecoder.decode(pairs[2], StandardCharsets.UTF_8));
    }
}
