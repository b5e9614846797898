/*
 * Upgrades a device template JSON tree in place, turning text alarm class values into objects that
 * keep the old text under an id key. migrateJson handles the SNMP trap alarm class first. It then
 * passes every element of collection.outputPoints to migratePointNode, and every element of
 * circuits to migrateCircuitNode, which looks up a fixed list of point keys and runs the same
 * point migration on each one found. Each change happens only while the value is still text, so a
 * tree already in the new shape passes through unchanged.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Service;

@Service
public class DeviceTemplateJsonMigratorV4 extends DeviceTemplateJsonMigrator {

    /**
     * Returns the same node it was given, edited in place, so a caller holding deviceNode sees the
     * changes even without the return value. Missing sections are skipped, so a template with no
     * networkConfig, outputPoints or circuits comes back as it was.
     */
    @Override
    public JsonNode migrateJson(JsonNode deviceNode) {
        // Trap Alarm Class ID is now an object instead of String.
        JsonNode snmpConfigNode = findPath("networkConfig.snmpConfig", deviceNode);
        // Only an ObjectNode can be edited in Jackson, so a snmpConfig that is present but is an
        // array or a plain value is left alone rather than handed to moveNode.
        if (has(snmpConfigNode) && snmpConfigNode instanceof ObjectNode) {
            // The text check makes the step run once: after the move, trapAlarmClass holds an
            // object, so a second pass finds no text and does nothing.
            if (isText(findPath("trapAlarmClass", snmpConfigNode))) {
                moveNode("trapAlarmClass", "trapAlarmClass.id", snmpConfigNode);
            }
        }

        JsonNode outputPointsNode = findPath("collection.outputPoints", deviceNode);
        // A missing or non-array outputPoints is skipped; each element is a reference into the
        // shared tree, so migratePointNode edits the tree itself.
        if (isArray(outputPointsNode)) {
            outputPointsNode.elements().forEachRemaining(this::migratePointNode);
        }

        JsonNode circuitsNode = findPath("circuits", deviceNode);
        if (isArray(circuitsNode)) {
            circuitsNode.elements().forEachRemaining(this::migrateCircuitNode);
        }

        return deviceNode;
    }

    /**
     * Shared by output points and circuit points. The warning config keeps its class under the
     * same alarmClass key as the alarm config, so both get the same move, each behind its own
     * presence and text checks; either config may be absent.
     */
    private void migratePointNode(JsonNode node) {
        // Alarm and warning configs now hold the alarm class as an object with an ID.
        JsonNode alarmConfigNode = findPath("alarmConfig", node);
        if (has(alarmConfigNode)) {
            if (isText(findPath("alarmClass", alarmConfigNode))) {
                moveNode("alarmClass", "alarmClass.id", alarmConfigNode);
            }
        }

        JsonNode warningConfigNode = findPath("warningConfig", node);
        if (has(warningConfigNode)) {
            if (isText(findPath("alarmClass", warningConfigNode))) {
                moveNode("alarmClass", "alarmClass.id", warningConfigNode);
            }
        }
    }

    /**
     * pointId is either a single key such as kw or a dotted path such as phaseA.kw, resolved from
     * the circuit node; a point the circuit lacks is skipped.
     */
    private void findAndMigratePointNode(String pointId, JsonNode circuitNode) {
        JsonNode pointNode = findPath(pointId, circuitNode);
        if (has(pointNode)) {
            migratePointNode(pointNode);
        }
    }

    /**
     * Only the keys listed here are migrated, so a new circuit point that carries alarm configs
     * needs its own line here. The phase A, B and C groups each repeat the same eleven points, a
     * narrower set than the circuit-level list above them.
     */
    private void migrateCircuitNode(JsonNode circuitNode) {
        findAndMigratePointNode("amps", circuitNode);
        findAndMigratePointNode("ampsN", circuitNode);
        findAndMigratePointNode("ampsEarth", circuitNode);
        findAndMigratePointNode("ampsDemand", circuitNode);
        findAndMigratePointNode("ampsDemandMax", circuitNode);
        findAndMigratePointNode("ampsMax", circuitNode);
        findAndMigratePointNode("ampsAvg", circuitNode);
        findAndMigratePointNode("ampsUnbalance", circuitNode);
        findAndMigratePointNode("breakerSize", circuitNode);
        findAndMigratePointNode("loadPercent", circuitNode);
        findAndMigratePointNode("voltsLn", circuitNode);
        findAndMigratePointNode("voltsLl", circuitNode);
        findAndMigratePointNode("voltsLnAvg", circuitNode);
        findAndMigratePointNode("voltsLlAvg", circuitNode);
        findAndMigratePointNode("voltsUnbalance", circuitNode);
        findAndMigratePointNode("pf", circuitNode);
        findAndMigratePointNode("phaseAngle", circuitNode);
        findAndMigratePointNode("kw", circuitNode);
        findAndMigratePointNode("kwDemand", circuitNode);
        findAndMigratePointNode("kwDemandMax", circuitNode);
        findAndMigratePointNode("kwMax", circuitNode);

        findAndMigratePointNode("kwh", circuitNode);
        findAndMigratePointNode("kva", circuitNode);
        findAndMigratePointNode("kvar", circuitNode);
        findAndMigratePointNode("frequency", circuitNode);

        findAndMigratePointNode("phaseA.amps", circuitNode);
        findAndMigratePointNode("phaseA.loadPercent", circuitNode);
        findAndMigratePointNode("phaseA.voltsLn", circuitNode);
        findAndMigratePointNode("phaseA.voltsLl", circuitNode);
        findAndMigratePointNode("phaseA.pf", circuitNode);
        findAndMigratePointNode("phaseA.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseA.kw", circuitNode);
        findAndMigratePointNode("phaseA.kwh", circuitNode);
        findAndMigratePointNode("phaseA.kva", circuitNode);
        findAndMigratePointNode("phaseA.kvar", circuitNode);
        findAndMigratePointNode("phaseA.frequency", circuitNode);

        findAndMigratePointNode("phaseB.amps", circuitNode);
        findAndMigratePointNode("phaseB.loadPercent", circuitNode);
        findAndMigratePointNode("phaseB.voltsLn", circuitNode);
        findAndMigratePointNode("phaseB.voltsLl", circuitNode);
        findAndMigratePointNode("phaseB.pf", circuitNode);
        findAndMigratePointNode("phaseB.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseB.kw", circuitNode);
        findAndMigratePointNode("phaseB.kwh", circuitNode);
        findAndMigratePointNode("phaseB.kva", circuitNode);
        findAndMigratePointNode("phaseB.kvar", circuitNode);
        findAndMigratePointNode("phaseB.frequency", circuitNode);

        findAndMigratePointNode("phaseC.amps", circuitNode);
        findAndMigratePointNode("phaseC.loadPercent", circuitNode);
        findAndMigratePointNode("phaseC.voltsLn", circuitNode);
        findAndMigratePointNode("phaseC.voltsLl", circuitNode);
        findAndMigratePointNode("phaseC.pf", circuitNode);
        findAndMigratePointNode("phaseC.phaseAngle", circuitNode);
        findAndMigratePointNode("phaseC.kw", circuitNode);
        findAndMigratePointNode("phaseC.kwh", circuitNode);
        findAndMigratePointNode("phaseC.kva", circuitNode);
        findAndMigratePointNode("phaseC.kvar", circuitNode);
        findAndMigratePointNode("phaseC.frequency", circuitNode);
    }
}
