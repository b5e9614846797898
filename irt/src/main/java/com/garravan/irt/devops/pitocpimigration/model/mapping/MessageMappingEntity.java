/*
 * A message-mapping program identified by a design object ID. Equality combines the superclass
 * state with messageMappingId but leaves out kpos.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageMappingEntity extends MappingProgram {

    private DesignObjectID messageMappingId;
    @EqualsAndHashCode.Exclude
    private int kpos;

    /**
     * Here kpos stays 0.
     */
    public MessageMappingEntity(DesignObjectID messageMappingId, Type type) {
        super(type);
        this.messageMappingId = messageMappingId;
    }

    public MessageMappingEntity(DesignObjectID messageMappingId, Type type, int kpos) {
        super(type);
        this.messageMappingId = messageMappingId;
        this.kpos = kpos;
    }

    @Override
    public String getMappingProgramType() {
        return "MESSAGE_MAPPING";
    }

    /**
     * Requires messageMappingId to be set; after the no-args constructor it is null and this call
     * throws.
     */
    @Override
    public String getShortName() {
        return messageMappingId.getName();
    }

}
