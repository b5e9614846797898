/*
 * Declares the entry points that start transport processes: import or roll back one transport,
 * import or roll back a batch, complete transports or a batch import, and check imports. Each
 * method takes one request object and returns the id or ids of the processes it registered.
 */
package com.garravan.irt.devops.transport.transportprocess.api;

import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;

/**
 * <p>
 * Contains only "start transport process" functionality.
 * </p>
 */
public interface StartTransportProcessApi {

    /**
     * Returns a single registered process id, unlike the batch and multi-transport methods, which
     * return a list.
     */
    StartSingleTransportProcessResult importTransport(final ImportRequest importRequest);

    StartMultipleTransportProcessesResult importTransportsInBatch(final BatchImportRequest batchImportRequest);

    StartSingleTransportProcessResult rollbackTransport(final RollbackRequest rollbackRequest);

    StartMultipleTransportProcessesResult rollbackTransportsInBatch(final BatchRollbackRequest batchRollbackRequest);

    /**
     * Takes one request covering several transport ids, so the result holds a list of process ids
     * rather than one.
     */
    StartMultipleTransportProcessesResult completeTransports(final CompleteTransportRequest completeTransportRequest);

    StartMultipleTransportProcessesResult completeBatchImport(final CompleteBatchImportRequest completeBatchImportRequest);

    StartMultipleTransportProcessesResult checkImportForPiFileOrCtsTransports(final CheckImportRequest checkImportRequest);
}
