/*
 * Event for deleting a list of tags within one organization, also holding an AuthorizedUser beside
 * the inherited executor fields. All added fields are final and set once; Lombok getters, equality
 * and toString cover them and the base fields.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Tag;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TagDeletedEvent extends AbstractEvent {
    private final List<Tag> tags;
    private final AuthorizedUser authorizedUser;
    private final String organizationId;

    public TagDeletedEvent(
        String executedBy,
        Date executionDate,
        boolean batchMode,
        List<Tag> tags,
        AuthorizedUser authorizedUser,
        String organizationId
    ) {
        super(executedBy, executionDate, batchMode);
        // The caller's list is stored by reference, not copied.
        this.tags = tags;
        this.authorizedUser = authorizedUser;
        this.organizationId = organizationId;
    }
}
