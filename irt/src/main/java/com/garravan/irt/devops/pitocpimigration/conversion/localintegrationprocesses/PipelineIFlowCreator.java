/*
 * Builds the local integration processes for the two pipeline-profile flows from a converted main
 * process. Each method seeds a new IFlowComponentsCounter from that process and hands it to a
 * profile-specific splitter. The inbound variant returns the split as is. The outbound variant
 * appends the exception handler built by createForPipelineProfile. Unlike
 * LocalIntegrationProcessesCreator, no retry process is created here.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Map;

@RequiredArgsConstructor
public class PipelineIFlowCreator {

    private final MigrationOptions migrationOptions;

    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Not final, so the Lombok constructor leaves it out. It is null until withMigrationLogData is
     * called.
     */
    private MigrationLogData migrationLogData;

    /**
     * Returns this so the setter can be chained onto construction.
     */
    public PipelineIFlowCreator withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * No exception handler process is added for inbound flows.
     */
    public List<LocalProcessConversionResult> createLocalProcessesForInboundIFlow(MainProcessConversionResult conversionResult) {
        IFlowComponentsCounter iflowComponentsCounter = new IFlowComponentsCounter(conversionResult);
        ConversionResultSplitterForPipelineInboundProfile conversionResultSplitter = new ConversionResultSplitterForPipelineInboundProfile(iflowComponentsCounter);
        return conversionResultSplitter.split(conversionResult);
    }

    public List<LocalProcessConversionResult> createLocalProcessesForOutboundIFlow(MainProcessConversionResult conversionResult) {
        IFlowComponentsCounter iflowComponentsCounter = new IFlowComponentsCounter(conversionResult);
        ConversionResultSplitterForPipelineOutboundProfile conversionResultSplitter = new ConversionResultSplitterForPipelineOutboundProfile(iflowComponentsCounter);
        List<LocalProcessConversionResult> localProcessConversionResults = conversionResultSplitter.split(conversionResult);

        // createForPipelineProfile uses none of these constructor arguments.
        ExceptionHandlerProcessCreator exceptionHandlerProcessCreator = new ExceptionHandlerProcessCreator(
            migrationOptions,
            conversionResult.getIflowExternalProperties(),
            xsltMap,
            iflowComponentsCounter,
            migrationLogData
        );
        LocalProcessConversionResult exceptionHandlerProcessConversionResult = exceptionHandlerProcessCreator.createForPipelineProfile();
        // Appended after the split processes, so it is always the last element of the returned
        // list.
        localProcessConversionResults.add(exceptionHandlerProcessConversionResult);
        return localProcessConversionResults;
    }
}
