/*
 * Stops a batch rollback when any transport in the batch still has an import that can be
 * completed, and names those transports in the error.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import lombok.extern.slf4j.Slf4j;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BatchRollbackValidator {

    public void requireThatTransportsForBatchRollbackDoNotHaveIncompleteImports(List<Transport> transports, BatchRollbackRequest batchRollbackRequest) {
        // A transport counts as having an incomplete import exactly when
        // isPossibleToCompleteTransport is true for it.
        List<String> technicalTransportIdsWithIncompleteImport = transports.stream()
            .filter(Transport::isPossibleToCompleteTransport)
            .map(Transport::getTechnicalTransportId)
            .collect(Collectors.toList());
        // An empty transport list, or one with no completable transports, passes without error.
        if (!technicalTransportIdsWithIncompleteImport.isEmpty()) {
            // The message joins the IDs with commas; for example, transports T1 and T2 with batch
            // B give "...batch id B ... incomplete import: T1, T2".
            throw new IllegalArgumentException(
                String.format("It's not possible to perform batch rollback for group of transports with batch id %s " +
                        "because some transports have incomplete import: %s",
                    batchRollbackRequest.getBatchId(),
                    String.join(", ", technicalTransportIdsWithIncompleteImport)
                )
            );
        }
    }
}
