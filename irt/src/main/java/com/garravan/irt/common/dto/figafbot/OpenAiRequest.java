/*
 * Holds model, temperature and chat messages, and adds its checks to a caller-supplied Validator
 * instead of throwing itself; GarravanBotChatRequest.validate passes its validator in and throws
 * afterwards.
 */
package com.garravan.irt.common.dto.figafbot;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class OpenAiRequest {

    private String model;
    /**
     * Primitive, so an unset temperature reads as 0.0; validate places no check on it.
     */
    private double temperature;
    private List<OpenAiMessage> messages;


    public void validate(Validator<IllegalArgumentException> validator) {
        validator.requireStringIsNotBlank(model, "'model' can't be empty");
        validator.requireCollectionIsNotEmpty(messages, "'messages' can't be empty");

        // The guard skips null or empty lists, already reported above; each message with role
        // system registers its own error, e.g. roles user, system, system give two errors.
        if (CollectionUtils.isNotEmpty(messages)) {
            for (OpenAiMessage message : messages) {
                validator.requireConditionIsMet(
                    () -> !"system".equals(message.getRole()),
                    "message with a role 'system' is not allowed in the Garravan Bot API"
                );
            }
        }
    }


    public String getModel() {
        return model;
    }

    public double getTemperature() {
        return temperature;
    }

    public List<OpenAiMessage> getMessages() {
        return messages;
    }

    public void setModel(final String model) {
        this.model = model;
    }

    public void setTemperature(final double temperature) {
        this.temperature = temperature;
    }

    public void setMessages(final List<OpenAiMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "OpenAiRequest(model=" + this.getModel() + ", temperature=" + this.getTemperature() + ", messages=" + this.getMessages() + ")";
    }
}
