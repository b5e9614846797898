/*
 * Public v1 message search. It forwards the V1 request to the internal MessageController, unwraps
 * the message list from its ResponseDto and converts it to MessageV1 in one call to a shared
 * mapper instance instead of a hand-written loop.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.rest.MessageController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.message.MessageStructMapperV1;
import com.garravan.irt.rest.publicapi.v1.dto.message.MessageV1;
import com.garravan.irt.rest.publicapi.v1.dto.message.MessagesSearchRequestV1;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/message")
public class MessageControllerV1 {

    private static final Logger log = LoggerFactory.getLogger(MessageControllerV1.class);

    /**
     * Internal controller that runs the actual search. This class only adapts its input and output
     * to the public v1 API.
     */
    private final MessageController messageController;

    public MessageControllerV1(final MessageController messageController) {
        this.messageController = messageController;
    }

    @Operation(
        summary = "Search messages"
    )
    @PreAuthorize("hasAuthority('message:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<MessageV1> searchMessages(@RequestBody MessagesSearchRequestV1 messagesSearchRequestV1) {
        // The V1 request is passed unchanged to the internal controller's search.
        ResponseDto responseDto = messageController.searchMessages(messagesSearchRequestV1);
        // The response data is cast to a list of Message, and the mapper converts the whole list
        // at once.
        List<Message> messages = (List<Message>) responseDto.getData();
        return MessageStructMapperV1.INSTANCE.messageListToMessageV1List(messages);
    }
}
