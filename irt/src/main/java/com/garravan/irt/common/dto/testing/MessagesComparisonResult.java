/*
 * Outcome of comparing messages: a success flag plus an error message text.
 */
package com.garravan.irt.common.dto.testing;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Setter
@Getter
@ToString
public class MessagesComparisonResult {

    private boolean comparedSuccessfully;
    private String errorMessage;

}
