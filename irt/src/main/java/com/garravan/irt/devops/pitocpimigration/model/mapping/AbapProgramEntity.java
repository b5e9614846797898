package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An ABAP mapping program of an operation mapping. Migration does not convert it; it is kept so the
 * mapping step can be named and added by hand.
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class AbapProgramEntity extends MappingProgram {

    private String name;

    public AbapProgramEntity(String name, Type type) {
        super(type);
        this.name = name;
    }

    @Override
    public String getMappingProgramType() {
        return MappingProgram.ABAP_MAPPING;
    }

    @Override
    public String getShortName() {
        return name;
    }
}
