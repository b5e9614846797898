/*
 * Carries a Garravan Bot chat request, an OpenAiRequest plus a mode; validate() collects errors
 * for both in one Validator, passes it into OpenAiRequest.validate, and throws
 * IllegalArgumentException at the end.
 */
package com.garravan.irt.common.dto.figafbot;

import com.garravan.irt.common.util.Validator;

public class GarravanBotChatRequest {

    private OpenAiRequest openAiRequest;

    private Mode mode;
    
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "GarravanBotChatRequest is not valid: ");

        validator.requireObjectIsNotNull(openAiRequest, "'openAiRequest' can't be null");
        validator.requireObjectIsNotNull(mode, "Garravan Bot 'mode' can't be null");

        // Guarded because the nested check would dereference a null request; that case is already
        // reported above.
        if (openAiRequest != null) {
            openAiRequest.validate(validator);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }


    public OpenAiRequest getOpenAiRequest() {
        return openAiRequest;
    }

    public Mode getMode() {
        return mode;
    }

    public void setOpenAiRequest(final OpenAiRequest openAiRequest) {
        this.openAiRequest = openAiRequest;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "GarravanBotChatRequest(openAiRequest=" + this.getOpenAiRequest() + ", mode=" + this.getMode() + ")";
    }

    /**
     * GROOVY_IDE is the only mode; a null mode fails validation.
     */
    public enum Mode {
        GROOVY_IDE
    }
}
