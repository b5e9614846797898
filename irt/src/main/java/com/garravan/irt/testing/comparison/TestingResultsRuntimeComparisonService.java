/*
 * Runs two on-demand comparisons for a stored test run result, both scoped to an organization. The
 * binary path loads the result and its test run, sets the run's comparison strategy to binary and
 * delegates to the shared comparison service. It then reads the comparison result back from the
 * same result object. The diff path checks that the result, its expected message and both payload
 * ids exist, then loads both payload blobs. It pretty-prints whichever side is XML, compresses
 * each payload, and passes both archives to the zip diff service, which returns a unified-diff
 * string.
 */
package com.garravan.irt.testing.comparison;

import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.dto.testing.MessagesComparisonResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service is responsible for comparing outbound results of test run results
 * using different approaches: binary comparison, diff utils.
 */
@Service
@RequiredArgsConstructor
public class TestingResultsRuntimeComparisonService {

    private static final Logger log = LoggerFactory.getLogger(TestingResultsRuntimeComparisonService.class);

    /**
     * All collaborators are injected through the constructor that Lombok generates for the final
     * fields.
     */
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestingResultsComparisonService testingResultsComparisonService;
    private final DiffUtilsComparisonService diffUtilsComparisonService;

    /**
     * Compares the expected and actual results of the test run result using binary strategy.
     *
     * @param testRunResultId test run result id
     * @param organizationId  organization id
     * @return compare result in the form of internal report item structure
     */
    public ReceivedReportEntryItem compareUsingBinaryDiff(String testRunResultId, String organizationId) {
        log.debug("#compareUsingBinaryDiff: testRunResultId={}, organizationId={}", testRunResultId, organizationId);
        // Everything in this block, including the not-found ApplicationExceptions thrown below,
        // reaches the catch and is rethrown as a new ApplicationException whose message repeats
        // the original message.
        try {
            TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(testRunResultId, organizationId);
            if (testRunResult == null) {
                throw new ApplicationException("Test run result with id {} wasn't found.", testRunResultId);
            }
            TestRun testRun = testRunDao.getByIdAndOrganizationId(testRunResult.getTestRunId(), organizationId);
            if (testRun == null) {
                throw new ApplicationException("Test run entity with id {} wasn't found.", testRunResult.getTestRunId());
            }
            // The strategy is set on the loaded test run before delegating, so processComparison
            // receives a run configured for binary comparison whatever strategy its stored
            // configuration named.
            testRun.getDeserializedAdditionalData().getUsedTestConfiguration().setComparisonStrategyType(CompareType.BINARY);
            MessagesComparisonResult messagesComparisonResult = testingResultsComparisonService.processComparison(testRun, testRunResult);
            if (!messagesComparisonResult.isComparedSuccessfully()) {
                throw new ApplicationException("Comparison wasn't processed successfully. Cause: " + messagesComparisonResult.getErrorMessage());
            }
            // The report is deserialized from the same testRunResult instance that was passed to
            // processComparison.
            return TestRunResult.deserializeCompareResult(testRunResult.getComparisonResult());
        } catch (Exception ex) {
            log.error("Error occurred while comparing payloads using binary strategy: " + ex.getMessage());
            throw new ApplicationException("Error occurred while comparing payloads using binary strategy: " + ex.getMessage(), ex);
        }
    }

    /**
     * Compares test run result outbound result with recorded one using Java diff utils.
     *
     * @param testRunResultId test run result id
     * @param organizationId  organization id
     * @return result of difference in unified format
     */
    public String compareUsingJavaDiffUtils(String testRunResultId, String organizationId) {
        // Validation failures in this method throw IllegalArgumentException outside the try block,
        // so they reach the caller unwrapped.
        log.debug("#comparePayloadsAsBinary: testRunResultId={}, organizationId={}", testRunResultId, organizationId);
        TestRunResult testRunResult = testRunResultDao.getByIdAndOrganizationId(testRunResultId, organizationId);
        if (testRunResult == null) {
            throw new IllegalArgumentException(String.format("Test run result with id %s wasn't found.", testRunResultId));
        }
        if (testRunResult.getExpectedMessageId() == null) {
            throw new IllegalArgumentException(String.format(
                "Test run result %s has empty expected message id, comparison is not possible",
                testRunResultId
            ));
        }
        if (testRunResult.getPayloadId() == null) {
            throw new IllegalArgumentException(String.format(
                "Test run result %s has empty actual result id, comparison is not possible",
                testRunResultId
            ));
        }

        // This lookup uses the organization id stored on the result, while the blob lookups below
        // use the organizationId argument.
        Message outboundMessage = messageDao.selectByIdAndOrganizationId(
            testRunResult.getExpectedMessageId(), testRunResult.getOrganizationId()
        );
        // The message returned by the lookup is checked for null; the error text
        // prints the expected message id.
        if (outboundMessage == null) {
            throw new IllegalArgumentException(String.format(
                "Expected message %s referenced by test run result %s wasn't found.",
                testRunResult.getExpectedMessageId(),
                testRunResultId
            ));
        }
        if (outboundMessage.getPayloadId() == null) {
            throw new IllegalArgumentException(String.format(
                "Test run result %s referenced to expected message %s with empty payload id, comparison is not possible",
                testRunResultId,
                testRunResult.getExpectedMessageId()
            ));
        }

        try {
            // Only an IOException is caught and wrapped here; any other runtime exception from
            // loading, pretty-printing or compressing passes through unchanged.
            BlobStoreEntry expectedBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(outboundMessage.getPayloadId(), organizationId);
            BlobStoreEntry actualBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(testRunResult.getPayloadId(), organizationId);

            byte[] expectedDecompressedPayload = expectedBlobStoreEntry.getDecompressedPayload();
            byte[] actualDecompressedPayload = actualBlobStoreEntry.getDecompressedPayload();

            // Each side is pretty-printed only when its own blob entry records the XML file type,
            // so an XML payload compared with a non-XML one is reformatted on one side only.
            if (FileType.XML == expectedBlobStoreEntry.getDeserializedAdditionalData().getFileType()) {
                expectedDecompressedPayload = XMLUtils.prettyPrintXML(new String(expectedDecompressedPayload, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            }
            if (FileType.XML == actualBlobStoreEntry.getDeserializedAdditionalData().getFileType()) {
                actualDecompressedPayload = XMLUtils.prettyPrintXML(new String(actualDecompressedPayload, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            }

            // Both payloads are given the same name. The archive diff pairs entries by equal name
            // and treats any name without a .zip or .jar suffix as UTF-8 text.
            byte[] oldArchive = ZipUtils.compress(expectedDecompressedPayload, "payload");
            byte[] newArchive = ZipUtils.compress(actualDecompressedPayload, "payload");
            return diffUtilsComparisonService.buildUnifiedDiffBetweenTwoZipArchives(oldArchive, newArchive);
        } catch (IOException ex) {
            throw new ApplicationException("Couldn't compare expected and actual results using diff utils: " + ex.getMessage(), ex);
        }
    }

}
