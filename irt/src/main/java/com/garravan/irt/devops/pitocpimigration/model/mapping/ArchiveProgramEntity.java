package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A mapping program of an operation mapping that lives in an imported archive: an XSLT or a Java
 * class, named by the archive program's full name, which is the name of its tracked object.
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
public class ArchiveProgramEntity extends MappingProgram {

    private String fullName;

    public ArchiveProgramEntity(String fullName, Type type) {
        super(type);
        this.fullName = fullName;
    }

    @Override
    public String getMappingProgramType() {
        return MappingProgram.ARCHIVE_PROGRAM;
    }

    /**
     * The program's name with its folders flattened into it, usable as a file name.
     */
    @Override
    public String getShortName() {
        return MigrationUtils.getArchiveProgramNameWithoutSubFolders(fullName);
    }
}
