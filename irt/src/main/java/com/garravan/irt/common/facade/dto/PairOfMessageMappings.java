/*
 * Holds one old/new pairing of message mappings with their payloads. Either side is null when that
 * name has no counterpart on the other side.
 */
package com.garravan.irt.common.facade.dto;

import com.garravan.irt.common.model.TrackedObject;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Optional;

@Setter
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PairOfMessageMappings {

    private TrackedObject oldMessageMapping;
    private byte[] oldMessageMappingPayload;
    private TrackedObject newMessageMapping;
    private byte[] newMessageMappingPayload;

    /**
     * The old mapping's name wins, so a matched pair reports the old name. The result is empty
     * only when both sides are null.
     */
    public Optional<String> getOldOrNewObjectName() {
        if (oldMessageMapping == null && newMessageMapping == null) {
            return Optional.empty();
        }
        if (oldMessageMapping != null) {
            return Optional.of(oldMessageMapping.getName());
        }
        return Optional.of(newMessageMapping.getName());
    }
}
