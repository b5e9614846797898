/*
 * Event for a tag change within one organization: it holds the Tag as it is now plus the name it
 * had before. Both names are therefore available from one event, and equality and toString include
 * them with the base fields.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Tag;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Date;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TagUpdatedEvent extends AbstractEvent {
    private final Tag tag;
    private final String oldTagName;
    private final String organizationId;

    public TagUpdatedEvent(
        String executedBy,
        Date executionDate,
        boolean batchMode,
        Tag tag,
        String oldTagName,
        String organizationId
    ) {
        super(executedBy, executionDate, batchMode);
        this.tag = tag;
        this.oldTagName = oldTagName;
        this.organizationId = organizationId;
    }
}
