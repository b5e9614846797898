package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Service;

/**
 * Rewrites a template's JSON into the layout for template version 3, mutating the given node.
 */
@Service
public class DeviceTemplateJsonMigratorV3 extends DeviceTemplateJsonMigrator {

    /**
     * Migrates a Device to "version" 3, which moves SNMP specific configuration properties "down a level"; namely away
     * from the network configuration and point proxy configuration, and down to the SNMP configuration object.
     * <p>
     * This encompasses a variety of remove and move actions:
     * Remove the following from the network configuration: snmpPort, snmpVersion, snmpTransport, communityString,
     * mibFile, v3UserName, v3AuthProtocol, v3AuthPassword, v3PrivacyProtocol, v3PrivacyPassword
     * Move the following from the network configuration to the SNMP config: trapsEnabled, forcePollOnTrap,
     * trapAlarmClass, pingOids
     * If networkConfig.networkProtocol is not SNMP, then we just remove the whole SNMP config.
     * <p>
     * Move the following from every point's proxyConfig to the SNMP config: normalRangeMax, normalRangeMin,
     * outOfNormalLimit, snmpOid (as oid), snmpDataType (as dataType)
     * Move the following from proxyConfig.snmpConversionConfig to proxyConfig: snmpConversion (as valueConversion),
     * snmpScale (as valueScale), snmpOffset (as valueOffset)
     * <p>
     * We mutate the provided node and return it for convenience.
     *
     * @param deviceNode the device template
     * @return the device template
     */
    @Override
    public JsonNode migrateJson(final JsonNode deviceNode) {
        // first we migrate the network configuration node, if present
        JsonNode networkConfigNode = findPath("networkConfig", deviceNode);
        // A networkConfig that is not an object is left as it is, since the helpers would throw on
        // it.
        if (has(networkConfigNode) && networkConfigNode instanceof ObjectNode) {
            // this value should already be present, but for safety we default it to SNMP
            if (!has(findPath("networkProtocol", networkConfigNode))) {
                ((ObjectNode) networkConfigNode).put("networkProtocol", "SNMP");
            }

            // remove the unused properties and move the SNMP ones into the SNMP config
            removeNodeAtPath("snmpPort", networkConfigNode);
            removeNodeAtPath("snmpVersion", networkConfigNode);
            removeNodeAtPath("snmpTransport", networkConfigNode);
            removeNodeAtPath("communityString", networkConfigNode);
            removeNodeAtPath("mibFile", networkConfigNode);
            // Moves run after the protocol default is set so the SNMP check below always finds a
            // networkProtocol value.
            moveNode("pingOids", "snmpConfig.pingOids", networkConfigNode);
            removeNodeAtPath("v3UserName", networkConfigNode);
            removeNodeAtPath("v3AuthProtocol", networkConfigNode);
            removeNodeAtPath("v3AuthPassword", networkConfigNode);
            removeNodeAtPath("v3PrivacyProtocol", networkConfigNode);
            removeNodeAtPath("v3PrivacyPassword", networkConfigNode);
            moveNode("trapsEnabled", "snmpConfig.trapsEnabled", networkConfigNode);
            moveNode("forcePollOnTrap", "snmpConfig.forcePollOnTrap", networkConfigNode);
            moveNode("trapAlarmClass", "snmpConfig.trapAlarmClass", networkConfigNode);

            // the network protocol is not snmp so we remove the whole snmp config, if we don't do this
            // then these parts that aren't nulled out will get included and deserialized
            if (!networkConfigNode.get("networkProtocol").asText().equalsIgnoreCase("SNMP")) {
                removeNodeAtPath("snmpConfig", networkConfigNode);
            }
        }

        // Output points are migrated element by element; a missing or non-array collection is
        // skipped.
        JsonNode outputPointsNode = findPath("collection.outputPoints", deviceNode);
        if (isArray(outputPointsNode)) {
            // Elements that are not objects make moveNode throw, aborting the whole migration.
            outputPointsNode.elements().forEachRemaining(this::migratePointNode);
        }

        JsonNode circuitsNode = findPath("circuits", deviceNode);
        if (isArray(circuitsNode)) {
            circuitsNode.elements().forEachRemaining(this::migrateCircuitNode);
        }

        return deviceNode;
    }

    private void migratePointNode(final JsonNode pointNode) {
        // Conversion moves go first, so the emptied snmpConversionConfig is pruned before the
        // other proxyConfig fields leave.
        moveNode("proxyConfig.snmpConversionConfig.snmpConversion", "proxyConfig.valueConversion", pointNode);
        moveNode("proxyConfig.snmpConversionConfig.snmpOffset", "proxyConfig.valueOffset", pointNode);
        moveNode("proxyConfig.snmpConversionConfig.snmpScale", "proxyConfig.valueScale", pointNode);
        // Once all fields leave proxyConfig, an empty proxyConfig is itself removed by the pruning
        // in removeNodeAtPath.
        moveNode("proxyConfig.normalRangeMax", "snmpConfig.normalRangeMax", pointNode);
        moveNode("proxyConfig.normalRangeMin", "snmpConfig.normalRangeMin", pointNode);
        moveNode("proxyConfig.outOfNormalLimit", "snmpConfig.outOfNormalLimit", pointNode);
        moveNode("proxyConfig.snmpOid", "snmpConfig.oid", pointNode);
        moveNode("proxyConfig.snmpDataType", "snmpConfig.dataType", pointNode);
    }

    private void findAndMigratePointNode(final String path, final JsonNode node) {
        JsonNode nodeAtPath = findPath(path, node);
        // Absent circuit points are skipped; a present point that is not an object makes moveNode
        // throw.
        if (has(nodeAtPath)) {
            migratePointNode(nodeAtPath);
        }
    }

    private void migrateCircuitNode(final JsonNode circuitNode) {
        // migrations from the root of the circuit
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

        // migrations for the phase A line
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

        // migrations for the phase B line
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

        // migrations for the phase C line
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
