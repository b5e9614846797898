/*
 * Splits a converted main process into local integration processes for the local-processes
 * profile. It then appends the exception handler and, for JMS retry, a retry process. One
 * IFlowComponentsCounter, seeded from the main process, is shared by the splitter and both
 * creators, so numbering continues across them in call order. It returns the splitter's list with
 * the extra processes at the end.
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
public class LocalIntegrationProcessesCreator {

    private final MigrationOptions migrationOptions;

    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Not final, so Lombok's constructor leaves it out. It stays null unless withMigrationLogData
     * is called before create.
     */
    private MigrationLogData migrationLogData;

    public LocalIntegrationProcessesCreator withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public List<LocalProcessConversionResult> create(MainProcessConversionResult conversionResult) {
        // A new counter is created for each call, so separate runs of create do not share
        // numbering.
        IFlowComponentsCounter iflowComponentsCounter = new IFlowComponentsCounter(conversionResult);
        ConversionResultSplitterForLocalProcessesProfile conversionResultSplitter = new ConversionResultSplitterForLocalProcessesProfile(iflowComponentsCounter);
        List<LocalProcessConversionResult> localProcessConversionResults = conversionResultSplitter.split(conversionResult);

        ExceptionHandlerProcessCreator exceptionHandlerProcessCreator = new ExceptionHandlerProcessCreator(
            migrationOptions,
            conversionResult.getIflowExternalProperties(),
            xsltMap,
            iflowComponentsCounter,
            migrationLogData
        );
        // Built after splitting, so its router, send step and end event get numbers after those
        // the split processes used.
        LocalProcessConversionResult exceptionHandlerProcessConversionResult = exceptionHandlerProcessCreator.createForLocalProcessesProfile();

        LocalProcessConversionResult retryProcessConversionResult = null;
        if (MigrationOptions.RetryType.JMS.equals(migrationOptions.getRetryType())) {
            RetryProcessCreator retryProcessCreator = new RetryProcessCreator(
                migrationOptions,
                conversionResult.getIflowExternalProperties(),
                xsltMap,
                iflowComponentsCounter,
                migrationLogData
            );
            // Receives the list before the exception handler is appended, so it sees only the
            // split processes.
            retryProcessConversionResult = retryProcessCreator.create(localProcessConversionResults);
        }

        // The list from split is extended in place, so it must be mutable. The exception handler
        // goes first, then the retry process if one was made.
        localProcessConversionResults.add(exceptionHandlerProcessConversionResult);
        if (retryProcessConversionResult != null) {
            localProcessConversionResults.add(retryProcessConversionResult);
        }
        return localProcessConversionResults;
    }
}
