/*
 * Sends a trap sender without an IP, a points CSV lacking a required header, and a request for an
 * unknown point id. It checks that each answers 400 or 404 with its exact plain-text message.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** A value or CSV file the code refuses answers 400, an unknown entity 404, each with its message. */
class RefusalTest extends EvoTestBase {

    @Test
    void refusalsAnswer400AndUnknownEntities404WithTheirMessages() throws Exception {
        // enabled is true but ipAddress is absent, which triggers the refusal message.
        HttpResponse<byte[]> invalid = call("admin", "admin", "PUT", "/niagara-admin/trap-sender", "application/json",
                "{\"enabled\":true,\"port\":162,\"notificationType\":\"TRAP\",\"version\":\"V2C\"}");
        assertEquals(400, invalid.statusCode());
        assertEquals("Trap: the IP is missing.", new String(invalid.body(), StandardCharsets.UTF_8));

        // The csv helper throws AssertionError on an unexpected status, with method, path, status
        // and body in its message. The header row has only "Point Name", so Site is missing.
        AssertionError csv = assertThrows(AssertionError.class, () -> csv("PUT", "/points", "Point Name\nSupply\n"));
        assertEquals("PUT /points: 400 CSV parse: the header is missing: Site.", csv.getMessage());

        HttpResponse<byte[]> unknown = call("admin", "admin", "GET", "/points/nothing", "application/json", null);
        assertEquals(404, unknown.statusCode());
        assertEquals("A point with the ID 'nothing' was not found.", new String(unknown.body(), StandardCharsets.UTF_8));
    }
}
