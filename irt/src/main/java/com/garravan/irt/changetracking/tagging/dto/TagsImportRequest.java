/*
 * Holds a CSV payload together with organization, agent and option fields for a tag import, and is
 * Serializable; builder(organizationId, csvPayload) presets those two fields on the Lombok
 * builder.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.io.Serializable;

/**
 * The all-args constructor is private and the generated builder method is renamed hiddenBuilder,
 * so outside code makes instances through the no-args constructor or the two-argument builder
 * below.
 */
@Data
@Builder(builderClassName = "TagsImportRequestBuilder", builderMethodName = "hiddenBuilder")
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class TagsImportRequest implements Serializable {

    private String organizationId;
    private String agentSystemId;
    private Platform agentPlatform;
    private boolean hasHeader;
    private boolean previewMode;
    private boolean overwriteLinks;
    private String[] tagNameColumnNamesOrIndexes;
    private String[] integrationObjectNameColumnNamesOrIndexes;
    private String[] senderChannelNameColumnNamesOrIndexes;
    private String[] receiverChannelNameColumnNamesOrIndexes;
    private byte[] objectNameMappingRulesCsvPayload;
    @ToString.Exclude
    private byte[] csvPayload;

    public static TagsImportRequestBuilder builder(String organizationId, byte[] csvPayload) {
        return hiddenBuilder()
                .organizationId(organizationId)
                .csvPayload(csvPayload);
    }
}
