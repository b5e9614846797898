/*
 * Recomputes and stores the detected file type and character encoding of the payloads stored for
 * one test case. The public method loads the test case and its messages and can also load its test
 * run results. For each record that has a payload id, it fetches the blob entry and hands it to
 * the private helper, which sets type and encoding on the entry's additional data. The updated
 * entries are written back only after all of them have been computed, and the whole run happens in
 * one Spring transaction.
 */
package com.garravan.irt.service.testcase.fileattributes;

import com.garravan.commons.Assert;
import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.service.encodingdetermination.EncodingDeterminationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@Slf4j
public class FileAttributesCalculator {

    private final MessageDao messageDao;
    private final TestCaseDao testCaseDao;
    private final TestRunResultDao testRunResultDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    private final EncodingDeterminationService encodingDeterminationService;

    /**
     * A failed assertion or any exception from a DAO or the encoding service ends the
     * transactional method with an exception. Under Spring's default rules, an unchecked exception
     * rolls back the metadata updates already issued.
     */
    @Transactional
    public void calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId) {
        log.debug(
                "#calculateFileTypeAndEncoding(String testCaseId, boolean recalculateTestRunResults, String organizationId): {}, {}, {}",
                testCaseId,
                recalculateTestRunResults,
                organizationId
        );
        // The same flag is passed to every DAO call in this method.
        boolean batchMode = true;
        Assert.notNull(testCaseId, "Test Case Id must be not null!");
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);
        // The lookup is scoped to organizationId, so a test case id from another organization
        // fails here.
        Assert.notNull(testCase, String.format("Test Case with id %s wasn't found!", testCaseId));

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // A test case with no messages fails, even when only its test run results were meant to be
        // recalculated.
        Assert.notEmpty(messages, "Messages were not found for test case " + testCaseId);

        List<BlobStoreEntry> updatedBlobStoreEntries = new ArrayList<>();

        for (Message message : messages) {
            // A message without a payload id has no blob to inspect and is skipped.
            if (message.getPayloadId() == null) {
                continue;
            }
            // Scoped by the message's own organization id, not the method parameter.
            BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId(), batchMode);
            calculateFileTypeAndEncoding(testCase, messagePayloadEntry);
            updatedBlobStoreEntries.add(messagePayloadEntry);
        }

        // When the flag is false, existing test run result payloads keep their stored type and
        // encoding.
        if (recalculateTestRunResults) {

            List<TestRunResult> testRunResults = testRunResultDao.selectByTestCaseId(testCaseId, batchMode);

            for (TestRunResult testRunResult : testRunResults) {
                if (testRunResult.getPayloadId() == null) {
                    continue;
                }
                BlobStoreEntry testRunResultPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                        testRunResult.getPayloadId(),
                        testRunResult.getOrganizationId(),
                        batchMode
                );
                calculateFileTypeAndEncoding(testCase, testRunResultPayloadEntry);
                updatedBlobStoreEntries.add(testRunResultPayloadEntry);
            }
        }

        // Writes are deferred to here, so every entry is computed before any metadata update is
        // issued.
        for (BlobStoreEntry blobStoreEntry : updatedBlobStoreEntries) {
            blobStoreEntryDao.updateOnlyMetadata(blobStoreEntry, batchMode);
        }
    }

    /**
     * Works on the decompressed payload bytes. The entry is changed in place and is persisted by
     * the caller.
     */
    private void calculateFileTypeAndEncoding(TestCase testCase, BlobStoreEntry payloadEntry) {
        byte[] payload = payloadEntry.getDecompressedPayload();

        payloadEntry.getDeserializedAdditionalData().setFileType(DocumentHelper.identifyFileType(payload));

        // Reads back the file type set just above, so that line must run first. The test case's
        // partner, message and organization id go along with the raw bytes.
        payloadEntry.getDeserializedAdditionalData().setEncoding(
                encodingDeterminationService.determineEncoding(
                        payloadEntry.getDeserializedAdditionalData().getFileType(),
                        testCase.getPartner(),
                        testCase.getMessage(),
                        testCase.getOrganizationId(),
                        payload
                )
        );
        // Serializes the changed additional data back into the entry after both setters, so the
        // type and encoding are carried in its serialized form.
        payloadEntry.serializeAdditionalData();
    }
}
