package com.garravan.irt.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMapping;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingTable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The scenario mapping rules (J17): how a mapping file is read, stored and merged, and how it maps a message header. */
class ScenarioMappingRulesTest extends JobTestBase {

    @Autowired
    private ScenarioMappingService scenarioMappingService;

    /**
     * A header's sender, interface and virtual receiver are each mapped by their own row; a starred row carries the
     * text its stars stand for into the target.
     */
    @Test
    void headerIsMappedRowByRowAndStarsCarryTheirText() {
        ScenarioMapping mapping = new ScenarioMapping(bytes("DEV;QAS\nB2B|ERP;B2B|ERQ\n||SI_Order_Out|urn:a;||SI_Order_Out|urn:b\n"
            + "|RCV;|RCV_Q\nB*B|ERP_*;C*C|X_*\n"));

        MessageHeaderID mapped = ScenarioMappingHelper.mapMessageHeaderID(MessageHeaderID.builder().senderPartyID("B2B").senderComponentID("ERP")
            .interfaceName("SI_Order_Out").interfaceNamespace("urn:a").receiverComponentID("RCV").build(), mapping, "DEV", "QAS");
        assertThat(List.of(mapped.getSenderPartyID(), mapped.getSenderComponentID(), mapped.getInterfaceName(), mapped.getInterfaceNamespace(),
            mapped.getReceiverComponentID())).containsExactly("B2B", "ERQ", "SI_Order_Out", "urn:b", "RCV_Q");
        assertThat(mapped.getReceiverPartyID()).isNull();

        assertThat(mapping.getAndParseMapping("DEV", "BXB|ERP_7", "QAS").toStringRepresentation()).isEqualTo("CXC|X_7");
        assertThat(mapping.getAndParseMapping("DEV", "B2B|ERP", "PRD")).isNull();
    }

    /** J17: a starred row matches its own text only, a dot in it being a dot; a starred row whose target cell is blank gives no mapping. */
    @Test
    void starredRowMatchesItsLiteralTextAndABlankTargetGivesNoMapping() {
        ScenarioMapping mapping = new ScenarioMapping(bytes("DEV;QAS;PRD\n|ERP|SI_*|urn:a.b;|ERQ|SI_*|urn:a.b;\nB*B|ERP;;C*C|ERR\n"));

        assertThat(mapping.getAndParseMapping("DEV", "|ERP|SI_Order|urn:a.b", "QAS").toStringRepresentation()).isEqualTo("|ERQ|SI_Order|urn:a.b");
        assertThat(mapping.getAndParseMapping("DEV", "|ERP|SI_Order|urn:aXb", "QAS")).isNull();
        assertThat(mapping.getAndParseMapping("DEV", "BXB|ERP", "QAS")).isNull();
    }

    /** A row with another count of cells, a party without component, a name without namespace, or two stars in an element is refused. */
    @Test
    void malformedMappingFilesAreRefused() {
        assertThatThrownBy(() -> new ScenarioMapping(bytes("DEV;QAS\nB2B|ERP;B2B|ERQ;B2B|ERR\n")))
            .hasMessageContaining("Line 2 contains wrong count of entries. Expected: 2. Actual: 3");
        for (String element : List.of("B2B|", "B2B||SI_Order_Out|urn:a", "|ERP|SI_Order_Out|", "B*B*|ERP")) {
            assertThatThrownBy(() -> new ScenarioMapping(bytes("DEV;QAS\n" + element + ";B2B|ERQ\n")))
                .hasMessageContaining("contains wrong element: '" + element + "'");
        }
    }

    /**
     * On upload a row that another row holds is merged into it; rows that share one system's element but differ in
     * another, and rows naming one system only, are refused and leave the stored mapping as it was.
     */
    @Test
    void uploadMergesContainedRowsAndRefusesConflictingOnes() {
        scenarioMappingService.uploadMapping(ORGANIZATION, bytes("DEV;QAS;PRD\nB2B|ERP;B2B|ERQ;\nB2B|ERP;B2B|ERQ;B2B|ERR\n|ERP2;;|ERR2||\n"));
        assertThat(stored().getRows()).containsExactly(
            Map.of("DEV", "B2B|ERP", "PRD", "B2B|ERR", "QAS", "B2B|ERQ"), Map.of("DEV", "|ERP2", "PRD", "|ERR2", "QAS", ""));

        assertThatThrownBy(() -> scenarioMappingService.uploadMapping(ORGANIZATION, bytes("DEV;QAS\nB2B|ERP;B2B|ERQ\nB2B|ERP;B2B|ERX\n")))
            .hasMessageContaining("cannot be added due to conflict");
        assertThatThrownBy(() -> scenarioMappingService.uploadMapping(ORGANIZATION, bytes("DEV;QAS\nB2B|ERP;\n")))
            .hasMessageContaining("contains only one not empty element");
        assertThat(stored().getRows()).hasSize(2);
    }

    /** J17: a row naming one system only is accepted where a fuller row of the same upload holds it, as it is merged into that row. */
    @Test
    void uploadAcceptsAOneSystemRowThatAFullerRowHolds() {
        scenarioMappingService.uploadMapping(ORGANIZATION, bytes("DEV;QAS\nB2B|ERP;\nB2B|ERP;B2B|ERQ\n"));
        assertThat(stored().getRows()).containsExactly(Map.of("DEV", "B2B|ERP", "QAS", "B2B|ERQ"));
    }

    /** A new pair that shares its agent element with a stored row splits that row, so each element maps one way only. */
    @Test
    void newPairSplitsTheStoredRowItCrosses() {
        scenarioMappingService.uploadMapping(ORGANIZATION, bytes("DEV;QAS;PRD\nB2B|ERP;B2B|ERQ;B2B|ERR\n"));
        ScenarioMappingTable newPair = new ScenarioMappingTable();
        newPair.setColumns(List.of("DEV", "QAS"));
        newPair.getRows().add(new HashMap<>(Map.of("DEV", "B2B|ERP", "QAS", "B2B|ERX")));

        scenarioMappingService.mergeMappings(newPair, "DEV", "QAS", ORGANIZATION);
        assertThat(stored().getRows()).containsExactlyInAnyOrder(
            Map.of("DEV", "", "QAS", "B2B|ERQ", "PRD", "B2B|ERR"),
            Map.of("DEV", "B2B|ERP", "QAS", "", "PRD", "B2B|ERR"),
            Map.of("DEV", "B2B|ERP", "QAS", "B2B|ERX", "PRD", ""));
        assertThatThrownBy(() -> scenarioMappingService.mergeMappings(newPair, "DEV", "QAS", ORGANIZATION))
            .hasMessageContaining("Mapping B2B|ERP <-> B2B|ERX already exists");
    }

    /** The organisation's mapping is removed again (an empty upload deletes it), as the example download needs none stored. */
    @AfterEach
    void removeStoredMapping() {
        scenarioMappingService.uploadMapping(ORGANIZATION, new byte[0]);
    }

    private ScenarioMappingTable stored() {
        return scenarioMappingService.getScenarioMapping(ORGANIZATION, false).toTable();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
