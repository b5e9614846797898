/*
 * Abstract base that adds a program name and its raw payload bytes to resource conversion input,
 * with Lombok generating the accessors and toString.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public abstract class ArchiveProgramInputData extends ResourceConversionInputData {
    protected String archiveProgramName;
    protected byte[] archiveProgramPayload;
}
