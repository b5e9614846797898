/*
 * Public entry point that turns a converted main process into the list of local integration
 * processes. It seeds one shared component counter from the main process and splits the main
 * result into local processes. It then builds the exception handler process and, for JMS retry, a
 * retry process that can call each split process. The returned list holds the split processes,
 * then the handler, then the retry process when it is built.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.localintegrationprocesses;

import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Map;

@RequiredArgsConstructor
public class LocalIntegrationProcessesCreator {

    private final MigrationOptions migrationOptions;
    private final Map<XsltKey, XsltData> xsltMap;
    /**
     * Stays null unless withMigrationLogData is called before create; it is passed to both
     * creators as is.
     */
    private MigrationLogData migrationLogData;

    public LocalIntegrationProcessesCreator withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public List<LocalProcessConversionResult> create(
        MainProcessConversionResult conversionResult
    ) {

        // Seeds the request-reply, end-event and router counts from the main process, so new names
        // follow on: with 2 routers counted, the next router is "Router 3".
        IFlowComponentsCounter iflowComponentsCounter = new IFlowComponentsCounter(
            conversionResult.calculateCountOfComponentsByType(CPIComponentType.REQUEST_REPLY),
            conversionResult.calculateCountOfEndEvents(),
            conversionResult.calculateCountOfComponentsByType(CPIComponentType.ROUTER)
        );

        ConversionResultSplitter conversionResultSplitter = new ConversionResultSplitter(
            iflowComponentsCounter
        );
        List<LocalProcessConversionResult> localProcessConversionResults = conversionResultSplitter.split(
            conversionResult
        );

        // The handler is built before the retry process, so it takes counter values first;
        // swapping the order changes the numbers in generated names.
        ExceptionHandlerProcessCreator exceptionHandlerProcessCreator = new ExceptionHandlerProcessCreator(
            this.migrationOptions,
            conversionResult.getIflowExternalProperties(),
            this.xsltMap,
            iflowComponentsCounter,
            this.migrationLogData
        );

        LocalProcessConversionResult exceptionHandlerProcessConversionResult = exceptionHandlerProcessCreator.create();

        LocalProcessConversionResult retryProcessConversionResult = null;
        if (MigrationOptions.RetryType.JMS.equals(this.migrationOptions.getRetryType())) {
            RetryProcessCreator retryProcessCreator = new RetryProcessCreator(
                this.migrationOptions,
                conversionResult.getIflowExternalProperties(),
                this.xsltMap,
                iflowComponentsCounter,
                this.migrationLogData
            );

            // Receives the list before the handler and retry process are added, so the retry
            // router gets branches only for the split processes.
            retryProcessConversionResult = retryProcessCreator.create(
                localProcessConversionResults
            );
        }

        // The list returned by split must be mutable, because entries are added to it here.
        localProcessConversionResults.add(exceptionHandlerProcessConversionResult);
        if (retryProcessConversionResult != null) {
            localProcessConversionResults.add(retryProcessConversionResult);
        }

        return localProcessConversionResults;
    }
}
