/*
 * Checks collection inputs through the API: a point in board B becomes an input of board A's
 * collection, is listed and then removed. A formula is also evaluated at a given precision.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** E5: a collection takes another collection's points as inputs, lists and removes them, and tests a formula. */
class CollectionsTest extends EvoTestBase {

    @Test
    void inputPointsAreAssociatedListedAndRemovedAndFormulaIsTested() throws Exception {
        // Creating a group answers with its collection's id, which is what the collection
        // endpoints take.
        String boardA = json("POST", "/groups", "{\"name\":\"Collection board A\"}", 201).get("collectionId").asText();
        String boardB = json("POST", "/groups", "{\"name\":\"Collection board B\"}", 201).get("collectionId").asText();
        // The input point has a constant value source with formula 18.
        String input = json("POST", "/points", "{\"name\":\"Supply\",\"pointType\":\"NUMERIC\",\"collectionId\":\"" + boardB
                + "\",\"proxyConfig\":{\"valueSource\":\"CONSTANT\",\"derivedFormula\":\"18\"}}", 201).get("id").asText();

        // The PATCH sets A's inputs to this one point and answers 204 with no body.
        json("PATCH", "/collections/" + boardA, "{\"id\":\"" + boardA + "\",\"inputPoints\":[{\"id\":\"" + input + "\"}]}", 204);
        JsonNode inputs = json("GET", "/collections/" + boardA + "/input-points", null, 200);
        assertEquals(input, inputs.get("results").get(0).get("id").asText(), inputs.toString());

        // Encoding keeps the plus sign and the parentheses intact in the query string; an
        // unencoded + would be read as a space.
        String formula = URLEncoder.encode("(1+2)*3.5", StandardCharsets.UTF_8);
        // (1+2)*3.5 gives 10.5, shown with precision 2 as 10.50.
        assertEquals("10.50", json("GET", "/collections/" + boardA + "/test-formula?type=NUMERIC&precision=2&formula=" + formula,
                null, 200).get("value").asText());

        json("DELETE", "/collections/" + boardA + "/input-points/" + input, null, 204);
        assertEquals(0, json("GET", "/collections/" + boardA + "/input-points", null, 200).get("results").size());
    }
}
