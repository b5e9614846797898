/*
 * Exports one freshly created point as CSV, changes its units in the text, PUTs the CSV back and
 * checks that the point now has the new units. This needs the export's columns to be ones the
 * import accepts.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** E6: the points CSV that the export writes is imported back, changes and all. */
class PointsCsvTest extends EvoTestBase {

    @Test
    void exportedCsvIsImportedBack() throws Exception {
        String collectionId = json("POST", "/groups", "{\"name\":\"Csv point board\"}", 201).get("collectionId").asText();
        String id = json("POST", "/points", "{\"name\":\"Return temperature\",\"pointType\":\"NUMERIC\",\"collectionId\":\"" + collectionId
                + "\",\"units\":\"CELSIUS\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"20\"}}", 201).get("id").asText();

        // The $filter on the point's id, with spaces sent as %20, limits the export to this one
        // point. The Accept type text/csv selects CSV over JSON.
        String exported = new String(call("admin", "admin", "GET", "/points?$filter=" + "id%20eq%20'" + id + "'", "text/csv", null).body(),
                StandardCharsets.UTF_8);
        // Every CELSIUS in the text is replaced; the row holds only this point.
        var result = csv("PUT", "/points", exported.replace("CELSIUS", "FAHRENHEIT"));
        // numberProcessed of 1 means the single row was imported; the whole result is the failure
        // message.
        assertEquals(1, result.get("numberProcessed").asInt(), result.toString());
        assertEquals("FAHRENHEIT", json("GET", "/points/" + id, null, 200).get("units").asText());
    }
}
