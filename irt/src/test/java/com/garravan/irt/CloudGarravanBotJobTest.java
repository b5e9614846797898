/*
 * Stores an encrypted API key property for the organization, then posts a chat request in
 * GROOVY_IDE mode to the bot endpoint and checks the assistant reply found under the response's
 * data entry.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J72: the bot answers a chat through the chat-completions endpoint (of the cloud stand-in) with the stored key. */
class CloudGarravanBotJobTest extends JobTestBase {

    @Autowired
    private PropertyDao propertyDao;

    @Test
    @SuppressWarnings("unchecked")
    void j72AnswersAChat() {
        // The key is stored first, encrypted with GarravanCipher, because the chat request below
        // carries no key of its own.
        propertyDao.insert(Property.create(ORGANIZATION, "pwdOpenAiApiKey", GarravanCipher.create().encrypt("sk-local")), false);

        Map<String, Object> reply = (Map<String, Object>) call(HttpMethod.POST, "/api/garravan-bot/chat", signIn(), Map.of(
            "mode", "GROOVY_IDE", "openAiRequest", Map.of("model", "gpt-test", "temperature", 0.2,
                "messages", List.of(Map.of("role", "user", "content", "How do I read a header?"))))).get("data");

        assertThat(reply).containsEntry("role", "assistant");
        // The reply content must hold both the user's question and the text "1 system".
        assertThat(reply.get("content").toString()).contains("How do I read a header?", "1 system");
    }
}
