// Stand-in for the chat-completions endpoint that the bot calls: not a language model, it answers
// with a reply made from the request it got.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.stubs.cloud.CloudStandIn.Request;
import com.garravan.stubs.cloud.CloudStandIn.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** POST /v1/chat/completions with a bearer key: one choice whose message repeats the last user message. */
final class Chat {

    private Chat() {
    }

    static Response answer(Request request) throws IOException {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= 7) {
            return Response.json(401, Map.of("error", Map.of("message", "No API key provided")));
        }
        JsonNode body = request.json();
        String lastUserMessage = "";
        int system = 0;
        for (JsonNode message : body.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                lastUserMessage = message.path("content").asText();
            } else if ("system".equals(message.path("role").asText())) {
                system++;
            }
        }
        String reply = String.format("You wrote: %s (%d messages, %d system; model %s)", lastUserMessage,
            body.path("messages").size(), system, body.path("model").asText());
        return Response.json(200, Map.of("id", "chatcmpl-" + UUID.randomUUID(), "object", "chat.completion",
            "created", System.currentTimeMillis() / 1000, "model", body.path("model").asText(),
            "choices", List.of(Map.of("index", 0, "message", Map.of("role", "assistant", "content", reply), "finish_reason", "stop"))));
    }
}
