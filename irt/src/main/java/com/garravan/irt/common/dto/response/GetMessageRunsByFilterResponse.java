/*
 * Holds an int count and a list of MessageRun objects. Lombok generates a getter on each field,
 * setters for both fields, toString, a no-arg constructor and a constructor taking the count first
 * and then the list.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MessageRun;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageRunsByFilterResponse {

    @Getter
    private int totalCountOfMessageRuns;

    @Getter
    private List<MessageRun> messageRuns;
}
