/*
 * Holds the state of one migration check run: the request it started from, the preview built for
 * it, and a stage that can also take a check stage name alongside the base start, failed and
 * completed values.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
public class MigrationCheckProcessContext extends MigrationProcessAbstractContext {
    private final MigrationCheckRequest migrationCheckRequest;

    @Setter
    private MigrationPreview migrationPreview;

    public MigrationCheckProcessContext(String id, String organizationId, MigrationCheckRequest migrationCheckRequest) {
        super(id, organizationId);
        this.migrationCheckRequest = migrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationCheckRequest;
    }

    /**
     * Stores the constant's name, e.g. CONVERT_FROM_PI_OBJECT, as the stage string. Both isFailed
     * and isCompleted then return false until setFailed or setCompleted overwrites it.
     */
    public void setStage(MigrationCheckProcessStage migrationCheckProcessStage) {
        this.stage = migrationCheckProcessStage.name();
    }
}
