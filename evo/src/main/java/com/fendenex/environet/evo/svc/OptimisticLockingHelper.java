/*
 * Compares the version a DTO carries with the stored entity's version and throws a stale-lock
 * error when they differ; a null argument or a DTO already flagged as validated skips the check.
 */
package com.fendenex.environet.evo.svc;

import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * Checks that an update was made against the entity version the client read.
 */
public final class OptimisticLockingHelper {

    private OptimisticLockingHelper() {
    }

    public static void validateVersion(BaseDto dto, BaseEntity entity) {
        if (dto == null || entity == null || dto.isVersionValidated()) {
            return;
        }
        // For example, DTO version 3 against entity version 4 throws, while equal versions return
        // silently.
        if (dto.getVersion() != entity.getVersion()) {
            throw new InvalidParameterException(MessageKeys.GENERAL_STALE_OPTIMISTIC_LOCK);
        }
    }
}
