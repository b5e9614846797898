/*
 * Loads an export file entry by id and the request's organization id, fails when none is found,
 * and calls decompress on it before returning it.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;

import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@AllArgsConstructor
@Slf4j
@Service
class PiFileTransportUtils {

    private final BlobStoreEntryDao blobStoreEntryDao;


    public BlobStoreEntry getExportFile(StartTransportProcessRequest startTransportProcessRequest, String exportFileId) {
        BlobStoreEntry exportFile = blobStoreEntryDao.getByIdAndOrganizationId(
            exportFileId,
            startTransportProcessRequest.getOrganizationId(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );

        // A missing entry becomes an ApplicationException that carries the requested id, so
        // callers never receive null.
        if (exportFile == null) {
            throw new ApplicationException(String.format("Cannot find exportFile by id %s", exportFileId));
        }

        try {
            exportFile.decompress();
        } catch (IOException ex) {
            log.error("Cannot decompress exportFile: ", ex);
            throw new ApplicationException(ex);
        }

        return exportFile;
    }


}
