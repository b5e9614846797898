package com.garravan.irt.common.model.report;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change of a recorded message: who changed it, what changed, and when.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageChangeLogItem implements Serializable {

    private String userId;

    private String description;

    private Date changeDate;

    /**
     * Stamped with the current time.
     */
    public MessageChangeLogItem(String userId, String description) {
        this(userId, description, new Date());
    }
}
