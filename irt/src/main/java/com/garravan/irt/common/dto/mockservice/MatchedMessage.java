/*
 * Immutable pairing of a Message with its position in a list, so a caller keeps both the match and
 * where it was found.
 */
package com.garravan.irt.common.dto.mockservice;

import com.garravan.irt.common.model.Message;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MatchedMessage {

    private final Message message;
    private final int indexInTheList;

    public MatchedMessage(Message message, int indexInTheList) {
        this.message = message;
        this.indexInTheList = indexInTheList;
    }
}
