/*
 * Writes the SNMP v3 trap settings and then the trap sender through PUT on two separate resources,
 * and reads each back with GET. Only a sample of the written fields is asserted, each compared as
 * text or as a number.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** E1: the SNMP v3 trap settings and the trap sender are stored on the Niagara server and read back. */
class NiagaraAdminTest extends EvoTestBase {

    @Test
    void trapSettingsAndTrapSenderAreStoredAndReadBack() throws Exception {
        // The PUT must answer 200. The passwords are written, but only the user name and the
        // privacy protocol are read back.
        json("PUT", "/niagara-admin", "{\"trapsV3UserName\":\"evo\",\"trapsV3AuthProtocol\":\"SHA1\",\"trapsV3AuthPassword\":\"authpass1\","
                + "\"trapsV3PrivProtocol\":\"AES128\",\"trapsV3PrivPassword\":\"privpass1\"}", 200);
        JsonNode settings = json("GET", "/niagara-admin", null, 200);
        assertEquals("evo", settings.get("trapsV3UserName").asText());
        assertEquals("AES128", settings.get("trapsV3PrivProtocol").asText());

        json("PUT", "/niagara-admin/trap-sender",
                "{\"enabled\":true,\"ipAddress\":\"127.0.0.1\",\"port\":1162,\"notificationType\":\"INFORM\",\"version\":\"V3\"}", 200);
        JsonNode sender = json("GET", "/niagara-admin/trap-sender", null, 200);
        assertEquals("INFORM", sender.get("notificationType").asText());
        // The port comes back as a JSON number, so it is read with asInt.
        assertEquals(1162, sender.get("port").asInt());
    }
}
