/*
 * Holds the progress state of one transport-creation run on top of AbstractProgressResult: the
 * original request, the mode and current stage, the acting user, and the ids of an existing or
 * newly created transport.
 */
package com.garravan.irt.devops.transport.creationprocess.dto;

import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CreateTransportResult extends AbstractProgressResult {

    private Mode mode;
    private Stage stage;
    private CreateTransportRequest initialRequest;
    private String currentUserName;
    private String currentUserEmail;
    private String existentTransportId;
    private boolean alreadyTriedToPerformSynchronization;
    private String createdTransportId;

    /**
     * Both ids go straight to the superclass, and there is no no-argument constructor.
     */
    public CreateTransportResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    public enum Mode {
        NEW_TRANSPORT,

        @Deprecated
        APPEND_TO_EXISTENT_TRANSPORT
    }

    public enum Stage {
        PREPARE_DATA_FOR_CREATION,
        PREPARE_DATA_FOR_UPDATE,
        CREATION_IN_PROGRESS,
        UPDATE_IN_PROGRESS,
        SOURCE_SYSTEM_SYNCHRONIZATION,
        CREATED_SUCCESSFULLY,
        UPDATED_SUCCESSFULLY,
        NO_CHANGES_FOUND,
        FAILED
    }
}
