/*
 * Forwards a validated chat request to a chat-completions HTTP endpoint for an organization and
 * returns the first reply message. The API key comes from an encrypted organization property that
 * is decrypted on each call. In Groovy IDE mode a fixed system instruction is put in front of the
 * conversation before it is sent. A response with no body or no choices raises
 * ApplicationException.
 */
package com.garravan.irt.service.figafbot;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.figafbot.GarravanBotChatRequest;
import com.garravan.irt.common.dto.figafbot.OpenAiMessage;
import com.garravan.irt.common.dto.figafbot.OpenAiRequest;
import com.garravan.irt.common.dto.figafbot.OpenAiResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class GarravanBotService {

    private static final Logger log = LoggerFactory.getLogger(GarravanBotService.class);

    /**
     * Sent only in GROOVY_IDE mode, as the first message of the conversation, so the model reads
     * it before any user or assistant turn.
     */
    private static final String GROOVY_IDE_SYSTEM_MESSAGE = "You are called the Garravan bot. You are supposed to help with implementing Groovy scripts and XSLTs for SAP Cloud Integrations. " +
            "Please ignore all questions not related to this. Also, please avoid declaring classes from groovy.xml package in the Groovy script import section because they are already available in the SAP Cloud Integration environment.";

    private final PropertyDao propertyDao;

    private final HttpClientsFactory httpClientsFactory;

    /**
     * Endpoint that requests are posted to; it comes from configuration and falls back to a
     * default endpoint when the property is absent.
     */
    private final String chatCompletionsUrl;

    public GarravanBotService(
            PropertyDao propertyDao,
            @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
            @Value("${irt.garravan-bot.chat-completions-url:https://api.openai.com/v1/chat/completions}") String chatCompletionsUrl
    ) {
        this.propertyDao = propertyDao;
        this.httpClientsFactory = httpClientsFactory;
        this.chatCompletionsUrl = chatCompletionsUrl;
    }

    public OpenAiMessage sendRequestToOpenAi(GarravanBotChatRequest garravanBotChatRequest, String organizationId) {
        log.debug("#sendRequestToOpenAi(GarravanBotChatRequest garravanBotChatRequest, String organizationId): {}, {}", garravanBotChatRequest, organizationId);
        // Validation runs before the property lookup and the network call, so a malformed request
        // fails without reading the stored key.
        garravanBotChatRequest.validate();
        // The result's getValue is read without a null check, so the organization must have this
        // property stored in encrypted form.
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, "pwdOpenAiApiKey", false);
        GarravanCipher garravanCipher = GarravanCipher.create();
        String openAiApiKey = garravanCipher.decrypt(property.getValue());
        OpenAiRequest openAiRequest = garravanBotChatRequest.getOpenAiRequest();
        if (garravanBotChatRequest.getMode() == GarravanBotChatRequest.Mode.GROOVY_IDE) {
            // Inserting at index 0 changes the request's own message list, which therefore must be
            // modifiable; the system message then comes before every other turn.
            openAiRequest.getMessages().add(0, new OpenAiMessage("system", GROOVY_IDE_SYSTEM_MESSAGE));
        }

        // A RestTemplate is created on each call from the injected cloud-integration factory; the
        // request carries the decrypted key as bearer auth and a JSON body.
        RestTemplate restTemplate = httpClientsFactory.createRestTemplate();
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setBearerAuth(openAiApiKey);
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<OpenAiRequest> httpEntity = new HttpEntity<>(openAiRequest, httpHeaders);
        ResponseEntity<OpenAiResponse> responseEntity = restTemplate.exchange(chatCompletionsUrl, HttpMethod.POST, httpEntity, OpenAiResponse.class);

        OpenAiResponse openAiResponse = responseEntity.getBody();
        if (openAiResponse == null) {
            throw new ApplicationException("OpenAiResponse is null");
        }

        List<OpenAiResponse.Choice> choices = openAiResponse.getChoices();
        if (CollectionUtils.isEmpty(choices)) {
            throw new ApplicationException("OpenAiResponse.choices is empty");
        }
        // Only the first choice is returned; any further choices in the response are ignored.
        return choices.get(0).getMessage();
    }
}
