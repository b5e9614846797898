/*
 * Holds an int count and a list of Message objects. Lombok generates a getter on each field,
 * setters for both fields, toString, and no-arg and all-args constructors.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.Message;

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
public class GetMessagesByFilterResponse {

    @Getter
    private int totalCountOfMessages;

    @Getter
    private List<Message> messages;
}
