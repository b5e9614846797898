/*
 * Tests the hardware scan endpoint against protocol servers that the test starts on loopback: an
 * SNMP agent that answers from an in-memory object map, and a Modbus TCP slave. Each scan test
 * calls scan, which starts a batch over HTTP and polls it until every job is SUCCESS or FAILED,
 * then checks the job JSON. The SNMP agent's replies come from answer, which is registered as the
 * command responder before the agent listens. A free port is found by binding and closing a socket
 * first, so the port is known before the server starts.
 */
package com.fendenex.environet.evo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** E8: hardware scans run as an immediate job batch whose results the client reads by polling the batch. */
class HardwareScanTest extends EvoTestBase {

    @Test
    void snmpScanFindsTheAgentsDescriptionAndMac() throws Exception {
        // A TreeMap is needed because GETNEXT in answer uses higherEntry, which depends on the
        // OIDs' sort order. The two objects are the ones the scan is expected to report as the
        // description and the MAC.
        NavigableMap<OID, Variable> mib = new TreeMap<>(Map.of(
                new OID("1.3.6.1.2.1.1.1.0"), new OctetString("Rack PDU 2000"),
                new OID("1.3.6.1.2.1.2.2.1.6.1"), new OctetString(new byte[] {0, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f})));
        int port;
        // The socket is closed right away; it only serves to learn a free UDP port that the agent
        // can then bind.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port)));
        // The responder is added before listen, so the first request the agent receives is already
        // answered.
        agent.addCommandResponder(event -> answer(event, mib));
        agent.listen();
        try {
            // A single target IP gives a single job, hence get(0).
            JsonNode job = scan("SNMP", "127.0.0.1", port).get(0);
            // The job JSON is the failure message, so a failed scan shows its details.
            assertEquals("SUCCESS", job.path("status").asText(), job.toString());
            assertEquals("Rack PDU 2000", job.path("device").path("description").asText());
            // The six bytes are expected as lowercase two-digit hex joined by colons: 0, 0x1b,
            // 0x2c, 0x3d, 0x4e, 0x5f give 00:1b:2c:3d:4e:5f.
            assertEquals("00:1b:2c:3d:4e:5f", job.path("device").path("networkConfig").path("macAddress").asText());
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            agent.close();
        }
    }

    @Test
    void modbusScanReachesTheSlaveAndNotTheEmptyAddress() throws Exception {
        int port;
        // A TCP ServerSocket is used here because the Modbus slave listens on TCP, not UDP.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        // The slave answers under unit ID 1 from an empty SimpleProcessImage, which is enough for
        // the scan to reach it.
        slave.addProcessImage(1, new SimpleProcessImage());
        slave.open();
        try {
            JsonNode jobs = scan("MODBUS", "127.0.0.1-127.0.0.2", port);
            assertEquals("127.0.0.1", jobs.get(0).path("device").path("networkConfig").path("ipAddress").asText());
            assertEquals("SUCCESS", jobs.get(0).path("status").asText(), jobs.toString());
            // Only a reachable device is expected to be offered for adding.
            assertTrue(jobs.get(0).path("canAddHardware").asBoolean());
            assertEquals("FAILED", jobs.get(1).path("status").asText(), jobs.toString());
        } finally {
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void anUnknownBatchIsNotFound() throws Exception {
        // An ID that names no batch gets 404 with a plain-text message.
        HttpResponse<byte[]> response = call("admin", "admin", "GET", "/immediate-job-batches/nothing", "application/json", null);
        assertEquals(404, response.statusCode());
        assertEquals("Job batch immediate not found.", new String(response.body(), StandardCharsets.UTF_8));
    }

    /** Starts the scan, then polls its batch until every job has ended; returns the jobs. */
    private static JsonNode scan(String protocol, String targetIps, int port) throws Exception {
        // The GET starts the scan and returns the batch, whose id is then polled. The targetIps
        // value goes into the query unencoded.
        JsonNode batch = json("GET", "/hardware?networkProtocol=" + protocol + "&targetIps=" + targetIps + "&port=" + port + "&timeout=1000", null, 200);
        // At most 100 polls 200 ms apart, about 20 seconds plus request time, before giving up.
        for (int i = 0; i < 100; i++) {
            JsonNode polled = json("GET", "/immediate-job-batches/" + batch.get("id").asText(), null, 200);
            // ended starts true and is ANDed with each job, so one running job keeps it false; an
            // empty jobs array counts as ended.
            boolean ended = true;
            for (JsonNode job : polled.get("jobs")) {
                ended &= job.path("status").asText().matches("SUCCESS|FAILED");
            }
            if (ended) {
                return polled.get("jobs");
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The scan did not end");
    }

    /** A small SNMP agent: GET and GETNEXT over the given objects. */
    private static void answer(CommandResponderEvent event, NavigableMap<OID, Variable> mib) {
        // Cloning the request keeps its request ID and bindings, so only the type and the values
        // need changing.
        PDU response = (PDU) event.getPDU().clone();
        response.setType(PDU.RESPONSE);
        for (VariableBinding binding : response.getVariableBindings()) {
            // For GETNEXT, higherEntry takes the first OID strictly after the one asked. Asking
            // for the description OID gives the MAC entry; asking for the MAC gives null. For GET,
            // the exact OID is kept, with noSuchObject when it is absent.
            Map.Entry<OID, Variable> entry = event.getPDU().getType() == PDU.GETNEXT
                    ? mib.higherEntry(binding.getOid()) : Map.entry(binding.getOid(), mib.getOrDefault(binding.getOid(), Null.noSuchObject));
            // A null entry happens only for GETNEXT past the last object: the OID stays and the
            // value becomes endOfMibView.
            binding.setOid(entry == null ? binding.getOid() : entry.getKey());
            binding.setVariable(entry == null ? Null.endOfMibView : entry.getValue());
        }
        try {
            // The response is sent back with the request's own security model, name, level and
            // state reference.
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            // The checked exception is wrapped because the responder lambda cannot throw it.
            throw new IllegalStateException(e);
        }
        // Marks the event as handled by this responder.
        event.setProcessed(true);
    }
}
