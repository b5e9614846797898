/*
 * Loads the stored payload of an iFlow configuration tracked object and parses it into its list of
 * external parameters. The blob is fetched by payload id, scoped to the object's organization,
 * then decompressed in place and handed to IFlowConfigurationParser.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IFlowConfigurationRetriever implements IFlowConfigurationRetrieverFacade {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(IFlowConfigurationRetriever.class);

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final IFlowConfigurationParser iFlowConfigurationParser;

    @Override
    public List<CpiExternalConfiguration> getCpiExternalConfigurationsByTrackedObject(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode) {
        // A null tracked object yields null rather than an empty list, so callers must check for
        // null.
        if (iFlowConfigurationTrackedObject == null) return null;
        try {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(iFlowConfigurationTrackedObject.getPayloadId(), iFlowConfigurationTrackedObject.getOrganizationId(), batchMode);
            // decompress changes the entry itself, so getPayload afterwards returns the
            // decompressed bytes.
            blobStoreEntry.decompress();
            return iFlowConfigurationParser.parse(blobStoreEntry.getPayload());
        } catch (Exception ex) {
            // Every failure, from a missing blob to a parse error, becomes one
            // ApplicationException whose message names only the tracked object id.
            throw new ApplicationException(String.format("Cannot parse payload for trackedObject %s", iFlowConfigurationTrackedObject.getId()));
        }
    }


    public IFlowConfigurationRetriever(
            final BlobStoreEntryDao blobStoreEntryDao,
            final IFlowConfigurationParser iFlowConfigurationParser
    ) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.iFlowConfigurationParser = iFlowConfigurationParser;
    }
}
