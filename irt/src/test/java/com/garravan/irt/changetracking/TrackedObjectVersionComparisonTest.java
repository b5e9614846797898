/*
 * Stores versions of tracked objects directly through the DAO wrappers, compares them with
 * TrackedObjectsComparisonService, and checks the unified-diff text it returns or the errors it
 * raises. version stores a payload blob and an object in a given group at a given revision.
 * archive attaches a zip of files to a version that is already stored, by putting the archive
 * blob's id into the object's additional data. The tests set the third boolean argument to compare
 * archive files, and expect the fourth, when set, to be refused for objects without internal
 * payloads.
 */
package com.garravan.irt.changetracking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.testing.comparison.TrackedObjectsComparisonService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The line comparison of two versions of a tracked object (TrackedObjectsComparisonService, behind
 * /api/tracked-object/compare/diff-utils and /compare), where the J30 job test would not show a
 * fault: which version is the old side, XML payloads against the files of archived CPI artifacts,
 * and the pairs the comparison refuses. The versions are put in through the DAO wrappers.
 */
class TrackedObjectVersionComparisonTest extends JobTestBase {

    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TrackedObjectsComparisonService comparisonService;

    @Test
    void theLowerRevisionIsTheOldSideAndXmlIsComparedElementByElement() {
        String group = UUID.randomUUID().toString();
        TrackedObject first = version(group, TrackedObjectType.ICO, RegistryType.INTEGRATION_DIRECTORY, 1, "<ico><receiver>BS_A</receiver><interface>SI_Orders</interface></ico>");
        TrackedObject second = version(group, TrackedObjectType.ICO, RegistryType.INTEGRATION_DIRECTORY, 2, "<ico><receiver>BS_B</receiver><interface>SI_Orders</interface></ico>");

        // The newer version is passed first, yet the assertions read BS_A as removed and BS_B as
        // added. The service must therefore order the pair by revision, not by argument position.
        List<String> diff = Arrays.asList(comparisonService.compareUsingJavaDiffUtils(second.getId(), first.getId(), false, false, ORGANIZATION).split("\n"));

        // Each payload is a single line. A removed line that holds the receiver but not SI_Orders
        // can only come from splitting the XML by element before the diff.
        assertThat(diff).anyMatch(line -> line.startsWith("-") && line.contains("<receiver>BS_A</receiver>") && !line.contains("SI_Orders"))
            .anyMatch(line -> line.startsWith("+") && line.contains("<receiver>BS_B</receiver>"))
            .noneMatch(line -> line.startsWith("+") && line.contains("BS_A"));
    }

    @Test
    void theVersionsOfAnIFlowAreComparedFileByFileInTheirArchives() throws IOException {
        String group = UUID.randomUUID().toString();
        // Both iFlow payloads are identical, so every difference in the diff must come from the
        // archives.
        TrackedObject first = version(group, TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, 1, "<flow/>");
        TrackedObject second = version(group, TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, 2, "<flow/>");
        archive(first, Map.of("src/main/resources/script/orders.groovy", "def limit = 1\n"));
        // Map.of has no fixed iteration order, so the order of entries in this archive varies. The
        // assertions only look for contained lines.
        archive(second, Map.of("src/main/resources/script/orders.groovy", "def limit = 2\n", "src/main/resources/script/added.groovy", "def added = true\n"));

        // A unified diff starts each file section with ---. The expected text shows the changed
        // script as its own section, with one removed and one added line, and every line of the
        // new script as added.
        String diff = comparisonService.compareUsingJavaDiffUtils(first.getId(), second.getId(), true, false, ORGANIZATION);

        assertThat(diff).contains("--- src/main/resources/script/orders.groovy").contains("-def limit = 1").contains("+def limit = 2")
            .contains("+def added = true");
    }

    @Test
    void objectsOfDifferentTypesOrWithoutInternalPayloadsAreNotCompared() {
        String group = UUID.randomUUID().toString();
        TrackedObject ico = version(group, TrackedObjectType.ICO, RegistryType.INTEGRATION_DIRECTORY, 1, "<ico/>");
        TrackedObject nextIco = version(group, TrackedObjectType.ICO, RegistryType.INTEGRATION_DIRECTORY, 2, "<ico/>");
        // This object shares the ICOs' group but has another type, so only the type check can
        // refuse the pair.
        TrackedObject iFlow = version(group, TrackedObjectType.CPI_IFLOW, RegistryType.CLOUD_INTEGRATION, 1, "<flow/>");

        assertThatThrownBy(() -> comparisonService.compareUsingJavaDiffUtils(ico.getId(), iFlow.getId(), false, false, ORGANIZATION))
            .hasMessageContaining("same type");
        // The two ICOs agree in type and group, so this refusal comes from setting the fourth
        // argument alone.
        assertThatThrownBy(() -> comparisonService.compareUsingJavaDiffUtils(ico.getId(), nextIco.getId(), false, true, ORGANIZATION))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("internal payloads");
        // The simplified comparison is refused on object type, even for two versions of the same
        // group.
        assertThatThrownBy(() -> comparisonService.compareSimplifiedIFlowPayloadVersions(ico.getId(), nextIco.getId(), false, ORGANIZATION))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("only for IFlow objects");
    }

    private void archive(TrackedObject iFlow, Map<String, String> files) throws IOException {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try block writes the archive's central
        // directory, so toByteArray must be called only after the block.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The archive blob is inserted first so that its generated id can be stored.
        // serializeAdditionalData runs before update so that the changed deserialized data is part
        // of the stored object.
        iFlow.getDeserializedAdditionalData().setCpiArtifactArchiveId(blob(archive.toByteArray()).getId());
        iFlow.serializeAdditionalData();
        trackedObjectDao.update(iFlow);
    }

    private TrackedObject version(String group, TrackedObjectType type, RegistryType registry, int revision, String payload) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId("a-compare");
        trackedObject.setGroupId(group);
        trackedObject.setRegistryType(registry);
        trackedObject.setObjectType(type);
        trackedObject.setName("Compared");
        trackedObject.setRevision(revision);
        trackedObject.setPayloadId(blob(payload.getBytes(StandardCharsets.UTF_8)).getId());
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    private BlobStoreEntry blob(byte[] payload) {
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(ORGANIZATION);
        blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        blobStoreEntry.setPayload(payload);
        blobStoreEntryDao.insert(blobStoreEntry);
        return blobStoreEntry;
    }
}
