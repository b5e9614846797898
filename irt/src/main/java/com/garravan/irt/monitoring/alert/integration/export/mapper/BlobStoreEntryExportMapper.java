/*
 * Declares the MapStruct mapping from a stored blob entry to an export attachment: the name comes
 * from a nested property path, while file name, extension and both payload forms come from calling
 * methods on the entry.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface BlobStoreEntryExportMapper {

    BlobStoreEntryExportMapper INSTANCE = Mappers.getMapper(BlobStoreEntryExportMapper.class);

    // the expressions below refer to the parameter by its name
    @Mappings({
        // A nested source path, so a missing additional-data object leaves the name unset instead
        // of failing.
        @Mapping(target = "name", source = "deserializedAdditionalData.name"),
        @Mapping(target = "fileNameWithExtension", expression = "java(attachmentEntry.getNameWithExtension())"),
        @Mapping(target = "extension", expression = "java(attachmentEntry.determineExtension())"),
        @Mapping(target = "payload", expression = "java(attachmentEntry.getDecompressedBase64EncodedPayload())"),
        @Mapping(target = "originalPayload", expression = "java(attachmentEntry.getDecompressedPayload())")
    })
    AlertDto.Attachment prepareAttachmentForExport(BlobStoreEntry attachmentEntry);
}
