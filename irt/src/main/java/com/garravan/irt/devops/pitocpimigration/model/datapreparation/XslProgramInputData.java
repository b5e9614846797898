/*
 * Input holder for an XSL program, tagged XSL_PROGRAM, which turns its inherited archive program
 * name and payload into an XslProgramConverter.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.XslProgramConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

public class XslProgramInputData extends ArchiveProgramInputData {

  @Override
  public XslProgramConverter toResourceConverter(
      MigrationLogData migrationLogData,
      SharedArtifactRegistry sharedArtifactRegistry) {
    // The migration log data is not passed on; only the name, the payload and the shared registry
    // reach the converter.
    return new XslProgramConverter(archiveProgramName, archiveProgramPayload, sharedArtifactRegistry);
  }

  @Override
  public ResourceType getType() {
    return ResourceType.XSL_PROGRAM;
  }

}
