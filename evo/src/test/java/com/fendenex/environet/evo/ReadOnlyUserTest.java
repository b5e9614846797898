package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** E11: a Niagara user with read-only permissions reads the groups but may not create one. */
class ReadOnlyUserTest extends EvoTestBase {

    @Test
    void readOnlyUserIsRefusedOnCreate() throws Exception {
        assertEquals(200, call("viewer", "viewer", "GET", "/groups", "application/json", null).statusCode());
        assertEquals(403, call("viewer", "viewer", "POST", "/groups", "application/json", "{\"name\":\"Viewer board\"}").statusCode());
        assertFalse(json("GET", "/groups", null, 200).get("results").findValuesAsText("name").contains("Viewer board"));
    }
}
