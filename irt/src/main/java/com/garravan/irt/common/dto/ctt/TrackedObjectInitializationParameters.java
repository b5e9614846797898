/*
 * Carries four boolean switches that select what to initialize for a tracked object, with Lombok
 * generating accessors, equality, toString, a builder and an all-args constructor.
 */
package com.garravan.irt.common.dto.ctt;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder(toBuilder = true)
@AllArgsConstructor
public class TrackedObjectInitializationParameters {

    private boolean initTags;
    private boolean initCountOfTickets;
    private boolean initOnlyFirstLevelOfChilds;
    private boolean initUIInformation;

    /**
     * Every flag stays false because the builder sets none of them.
     */
    public static TrackedObjectInitializationParameters createDefault() {
        return TrackedObjectInitializationParameters.builder().build();
    }

}
