/*
 * Builds an AlertDto.Attachment from a BlobStoreEntry: the name is read null-safely through the
 * entry's deserialized additional data and set only when present, while id, extension, payload,
 * file name and original payload come straight from the entry's own methods.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;

public class BlobStoreEntryExportMapperImpl implements BlobStoreEntryExportMapper {

    @Override
    public AlertDto.Attachment prepareAttachmentForExport(BlobStoreEntry entry) {
        if ( entry == null ) {
            return null;
        }

        AlertDto.Attachment attachment = new AlertDto.Attachment();

        // Set only when non-null, so a missing name leaves the attachment's starting value in
        // place.
        String name = attachmentEntryDeserializedAdditionalDataName( entry );
        if ( name != null ) {
            attachment.setName( name );
        }
        attachment.setId( entry.getId() );
        attachment.setExtension( entry.determineExtension() );
        attachment.setPayload( entry.getDecompressedBase64EncodedPayload() );
        attachment.setFileNameWithExtension( entry.getNameWithExtension() );
        attachment.setOriginalPayload( entry.getDecompressedPayload() );

        return attachment;
    }

    /**
     * Returns null at the first missing link of entry, additional data or name, so no step throws
     * NullPointerException.
     */
    private String attachmentEntryDeserializedAdditionalDataName(BlobStoreEntry blobStoreEntry) {
        if ( blobStoreEntry == null ) {
            return null;
        }
        BlobStoreEntry.AdditionalData deserializedAdditionalData = blobStoreEntry.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        String name = deserializedAdditionalData.getName();
        if ( name == null ) {
            return null;
        }
        return name;
    }
}
