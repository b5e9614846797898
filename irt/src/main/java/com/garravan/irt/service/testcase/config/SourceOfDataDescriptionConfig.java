/*
 * Builds the lookup that turns a stored source-of-data record and its agent into a one-line,
 * human-readable description for a test case. The public factory fills an EnumMap keyed by
 * source-data type, and each value is a per-platform holder that gets one formatting function for
 * CPI and one for PRO. Each function is a BiFunction of SourceOfData and Agent that fills a fixed
 * String.format template. The CPI templates also print the deployed version, and the PRO templates
 * leave it out. The class keeps no state: each call to the factory builds fresh maps and lambdas.
 */
package com.garravan.irt.service.testcase.config;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.service.SourceOfDataDescriptionCreatorPerPlatform;

import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;

public class SourceOfDataDescriptionConfig {

    /**
     * Pattern used for every date in the templates, creation date and last change date alike; HH
     * gives a 24-hour clock and each field is zero-padded. It is turned into a new
     * SimpleDateFormat on each lambda call, which uses the JVM's default locale and time zone.
     * Because SimpleDateFormat is not thread-safe, creating one per call keeps concurrent
     * description calls from sharing a formatter.
     */
    private static final String SOURCE_OF_DATA_DATE_FORMATTER = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns a new EnumMap on each call, so a caller may change its copy without touching other
     * callers. It holds exactly five source-data types, each mapped to its CPI and PRO formatters.
     * A type that is not put here makes get return null. Because it is an EnumMap, iteration
     * follows the enum's declaration order, not the order of the put calls below.
     */
    public static Map<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform() {
        EnumMap<TestCaseSourceDataType, SourceOfDataDescriptionCreatorPerPlatform> testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform = new EnumMap<>(TestCaseSourceDataType.class);
        // Each helper builds its own holder, so no formatter is shared between source-data types.
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.RECORDING, sourceOfDataDescriptionCreatorPerPlatformFromRecording());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.MANUAL_UPLOAD_FROM_ARCHIVE, sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.MANUAL_UPLOAD, sourceOfDataDescriptionCreatorPerPlatformFromManualUpload());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.ALERT, sourceOfDataDescriptionCreatorPerPlatformFromAlert());
        testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform.put(TestCaseSourceDataType.TESTING_RESULTS, sourceOfDataDescriptionCreatorPerPlatformFromTestingResults());
        return testCaseSourceDataTypeToSourceOfDataTemplatePerPlatform;
    }

    /**
     * Recording descriptions start from the record's creation date and also print the last change
     * date. They differ by platform only in whether the deployed version appears.
     */
    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromRecording() {
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromRecording = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);
        // Fills five placeholders in order: formatted creation date, integration object name, the
        // agent's system id, deployed version, and formatted last change date. For object
        // OrderSync and agent system id A1, it gives "Recording created at <creation> of object
        // OrderSync (agent: A1, version: <version>, changed at <last change>)".
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromRecording =
                (sourceOfData, agent) -> String.format(
                "Recording created at %s of object %s (agent: %s, version: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        // Same as the CPI template but with four placeholders, because the version slot and its
        // getter are both removed. Argument count and order must stay in step with the %s slots in
        // the pattern.
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromRecording =
                (sourceOfData, agent) -> String.format(
                "Recording created at %s of object %s (agent: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        // Keys the two formatters by platform; a caller picks one with the test case's platform.
        sourceOfDataDescriptionCreatorPerPlatformFromRecording.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromRecording);
        sourceOfDataDescriptionCreatorPerPlatformFromRecording.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromRecording);
        return sourceOfDataDescriptionCreatorPerPlatformFromRecording;
    }

    /**
     * Archive uploads have no creation date in their text: the first placeholder is the archive
     * path, followed by object, agent and last change date.
     */
    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive() {
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);
        // For archive path a.zip, object OrderSync and agent A1, this gives "Manual upload from
        // archive a.zip for object OrderSync (agent: A1, version: <version>, changed at <last
        // change>)".
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromManualUploadUsingArchive =
                (sourceOfData, agent) -> String.format(
                "Manual upload from archive %s for object %s (agent: %s, version: %s, changed at %s)",
                sourceOfData.getArchivePath(),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromManualUploadUsingArchive =
                (sourceOfData, agent) -> String.format(
                "Manual upload from archive %s for object %s (agent: %s, changed at %s)",
                sourceOfData.getArchivePath(),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromManualUploadUsingArchive);
        sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromManualUploadUsingArchive);
        return sourceOfDataDescriptionCreatorPerPlatformFromManualUploadUsingArchive;
    }

    /**
     * Plain manual uploads print neither a creation date nor an archive path. The template starts
     * at the object name, so CPI has four placeholders and PRO has three.
     */
    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUpload() {
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromManualUpload = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);
        BiFunction<SourceOfData, Agent, String> sourceOfDataCreatorCpiFromManualUpload =
                (sourceOfData, agent) -> String.format(
                "Manual upload for object %s (agent: %s, version: %s, changed at %s)",
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromManualUpload =
                (sourceOfData, agent) -> String.format(
                "Manual upload for object %s (agent: %s, changed at %s)",
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        sourceOfDataDescriptionCreatorPerPlatformFromManualUpload.insert(Platform.CPI, sourceOfDataCreatorCpiFromManualUpload);
        sourceOfDataDescriptionCreatorPerPlatformFromManualUpload.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromManualUpload);
        return sourceOfDataDescriptionCreatorPerPlatformFromManualUpload;
    }

    /**
     * Alert descriptions use the same fields as recordings: creation date, object, agent, the
     * version on CPI only, and last change date. Only the wording differs.
     */
    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromAlert() {
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromAlert = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromAlert =
                (sourceOfData, agent) -> String.format(
                "Alert created at %s for object %s (agent: %s, version: %s , changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromAlert =
                (sourceOfData, agent) -> String.format(
                "Alert created at %s for object %s (agent: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        sourceOfDataDescriptionCreatorPerPlatformFromAlert.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromAlert);
        sourceOfDataDescriptionCreatorPerPlatformFromAlert.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromAlert);
        return sourceOfDataDescriptionCreatorPerPlatformFromAlert;
    }

    /**
     * Testing-results descriptions print the creation date as the time the test run executed, then
     * the same object, agent and last change fields as alerts. The version appears on CPI only.
     */
    private static SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromTestingResults() {
        SourceOfDataDescriptionCreatorPerPlatform sourceOfDataDescriptionCreatorPerPlatformFromTestingResults = new SourceOfDataDescriptionCreatorPerPlatform(Platform.class);
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorCpiFromTestingResults =
                (sourceOfData, agent) -> String.format(
                "Testing results from test run executed at %s for object %s (agent: %s, version: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                sourceOfData.getDeployedVersion(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        BiFunction<SourceOfData, Agent, String> sourceOfDataDescriptionCreatorProFromTestingResults =
                (sourceOfData, agent) -> String.format(
                "Testing results from test run executed at %s for object %s (agent: %s, changed at %s)",
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getCreationDate()),
                sourceOfData.getIntegrationObjectName(),
                agent.getSystemId(),
                new SimpleDateFormat(SOURCE_OF_DATA_DATE_FORMATTER).format(sourceOfData.getLastChangeDate())
        );
        sourceOfDataDescriptionCreatorPerPlatformFromTestingResults.insert(Platform.CPI, sourceOfDataDescriptionCreatorCpiFromTestingResults);
        sourceOfDataDescriptionCreatorPerPlatformFromTestingResults.insert(Platform.PRO, sourceOfDataDescriptionCreatorProFromTestingResults);
        return sourceOfDataDescriptionCreatorPerPlatformFromTestingResults;
    }

    /**
     * Private and empty, so the class is used only through its static factory.
     */
    private SourceOfDataDescriptionConfig() {

    }
}
