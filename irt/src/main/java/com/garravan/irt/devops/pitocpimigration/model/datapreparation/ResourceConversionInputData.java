/*
 * Base type for per-resource input holders: each subclass reports its ResourceType and builds the
 * matching ResourceConverter.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

public abstract class ResourceConversionInputData {

  public abstract ResourceType getType();
  /**
   * Receives the migration log data and the shared artifact registry, which subclasses may pass on
   * to the converter they build.
   */
  public abstract ResourceConverter toResourceConverter(MigrationLogData migrationLogData,
                                                        SharedArtifactRegistry sharedArtifactRegistry);
}
