/*
 * Exercises groups through the API: a board with a room under it, renaming, tenant items, views
 * and deletion; a CSV export changed and posted back; and moving a board to the last place. The
 * tenant used as an item is inserted with plain JDBC through the sql helper.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** E7: groups (boards and their rooms), their items and views, and their CSV export and import. */
class GroupsTest extends EvoTestBase {

    @Test
    void groupsItemsAndViews() throws Exception {
        JsonNode board = json("POST", "/groups", "{\"name\":\"Group board\"}", 201);
        String boardId = board.get("id").asText();
        // The room names the board as both its parent and its root; its path joins the names with
        // a slash.
        String roomId = json("POST", "/groups", "{\"name\":\"Room 1\",\"parentGroup\":{\"id\":\"" + boardId + "\"},\"rootGroup\":{\"id\":\"" + boardId + "\"}}", 201).get("id").asText();
        assertEquals("Group board/Room 1", json("GET", "/groups/" + roomId, null, 200).get("path").asText());
        // The room is read, renamed in the JSON and sent back whole with PUT.
        ObjectNode renamed = ((ObjectNode) json("GET", "/groups/" + roomId, null, 200)).put("name", "Room 2");
        assertEquals("Room 2", json("PUT", "/groups/" + roomId, renamed.toString(), 200).get("name").asText());

        // no API makes tenants: one is put in as a row, with its collection
        String tenantId = UUID.randomUUID().toString();
        String collectionId = UUID.randomUUID().toString();
        try (Connection c = DriverManager.getConnection(DB + DATABASE, "root", "")) {
            // The collection row goes in first because the tenant row refers to it through
            // collection_id; timestamps and version are set to 0.
            sql(c, "insert into collection (id, createdDateTime, updatedDateTime, version) values (?, 0, 0, 0)", collectionId);
            sql(c, "insert into tenant (id, createdDateTime, updatedDateTime, version, name, collection_id) values (?, 0, 0, 0, 'Tenant 1', ?)",
                    tenantId, collectionId);
        }
        // Items are added as a list of id and type pairs; the answer is 204 with no body.
        json("POST", "/groups/" + roomId + "/group-items", "[{\"id\":\"" + tenantId + "\",\"type\":\"TENANT\"}]", 204);
        JsonNode items = json("GET", "/groups/" + roomId + "/group-items", null, 200).get("results");
        // The item's name comes from the tenant row inserted above.
        assertEquals("Tenant 1", items.get(0).get("name").asText(), items.toString());
        json("DELETE", "/groups/" + roomId + "/group-items/" + tenantId, null, 204);
        assertEquals(0, json("GET", "/groups/" + roomId + "/group-items", null, 200).get("results").size());

        String viewId = json("POST", "/groups/" + boardId + "/views", "{\"name\":\"Floor plan\"}", 201).get("id").asText();
        assertEquals("Floor plan", json("GET", "/groups/" + boardId + "/views/" + viewId, null, 200).get("name").asText());
        json("DELETE", "/groups/" + boardId + "/views/" + viewId, null, 204);

        json("DELETE", "/groups/" + roomId, null, 204);
        // After deletion, the room's id answers 404.
        assertEquals(404, call("admin", "admin", "GET", "/groups/" + roomId, "application/json", null).statusCode());
    }

    @Test
    void csvExportIsImportedBackAndAddsChildren() throws Exception {
        String boardId = json("POST", "/groups", "{\"name\":\"Csv board\",\"description\":\"first\"}", 201).get("id").asText();
        json("POST", "/groups", "{\"name\":\"Csv room\",\"parentGroup\":{\"id\":\"" + boardId + "\"},\"rootGroup\":{\"id\":\"" + boardId + "\"}}", 201);
        String exported = new String(call("admin", "admin", "GET", "/groups", "text/csv", null).body(), StandardCharsets.UTF_8);
        // Fields may appear quoted or unquoted, so both forms of the board and room on one line
        // are accepted.
        assertTrue(exported.contains("\"Csv board\",\"Csv room\"") || exported.contains("Csv board,Csv room"), exported);

        // replace changes every occurrence of "first" in the export, which turns the board's
        // description into second; the appended line adds Csv corner under the path Csv board/Csv
        // room and leaves the remaining columns empty.
        String changed = exported.replace("first", "second") + "Csv board/Csv room,Csv corner,,,\n";
        JsonNode result = csv("POST", "/groups", changed);
        // Every row the import matched must also have been processed.
        assertEquals(result.get("numberMatched").asInt(), result.get("numberProcessed").asInt(), result.toString());

        JsonNode groups = json("GET", "/groups", null, 200).get("results");
        // findValuesAsText gathers every path field in the results, so the new room's full path
        // must be among them.
        assertTrue(groups.findValuesAsText("path").contains("Csv board/Csv room/Csv corner"), groups.toString());
        assertEquals("second", json("GET", "/groups/" + boardId, null, 200).get("description").asText());
    }

    @Test
    void aBoardIsMovedToTheEnd() throws Exception {
        // E7: a root order at or past the number of boards puts the board last
        String boardId = json("POST", "/groups", "{\"name\":\"Last board\"}", 201).get("id").asText();
        // Boards are the groups without a parentGroup, counted over every group the tests have
        // created so far.
        int boards = 0;
        for (JsonNode group : json("GET", "/groups", null, 200).get("results")) {
            boards += group.hasNonNull("parentGroup") ? 0 : 1;
        }
        // For example, with 5 boards the order is set to 5, one past the last index 4, and the
        // answer must hold 4.
        ObjectNode moved = ((ObjectNode) json("GET", "/groups/" + boardId, null, 200)).put("rootGroupOrder", boards);
        assertEquals(boards - 1, json("PUT", "/groups/" + boardId, moved.toString(), 200).get("rootGroupOrder").asInt());
    }

    private static void sql(Connection c, String statement, String... values) throws Exception {
        try (PreparedStatement s = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so value i binds to parameter i + 1.
                s.setString(i + 1, values[i]);
            }
            s.executeUpdate();
        }
    }
}
