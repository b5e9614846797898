/*
 * Keeps a message key and its arguments instead of fixed text, so the text is formatted only when
 * read. getMessage formats in English and getLocalizedMessage in the user's locale. When
 * formatting throws, getLocalizedMessage falls back to the English text and getMessage falls back
 * to the key's name. Without a key, both return the plain superclass message.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * A request parameter or value failed validation. The message comes from the message bundle:
 * getMessage gives the English text (for logs), getLocalizedMessage the text in the user's locale.
 */
public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final MessageKeys messageKey;
    private final Object[] args;

    public InvalidParameterException(MessageKeys messageKey, Object... args) {
        this(messageKey, null, args);
    }

    public InvalidParameterException(MessageKeys messageKey, Throwable cause, Object... args) {
        // The superclass message is the key's name, or null when there is no key; both getters
        // return it as-is when messageKey is null.
        super(messageKey == null ? null : messageKey.name(), cause);
        this.messageKey = messageKey;
        // A null varargs array becomes an empty one, so the formatters always receive an array.
        this.args = args == null ? new Object[0] : args;
    }

    public MessageKeys getMessageKey() {
        return messageKey;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getMessage() {
        if (messageKey == null) {
            return super.getMessage();
        }
        try {
            return LocaleService.formatEnglishMessage(messageKey, args);
        } catch (RuntimeException e) {
            // A formatting failure gives the bare key name instead of propagating the error.
            return messageKey.name();
        }
    }

    @Override
    public String getLocalizedMessage() {
        if (messageKey == null) {
            return super.getMessage();
        }
        try {
            return LocaleService.formatMessage(messageKey, args);
        } catch (RuntimeException e) {
            // Falls back to the English text, which in turn falls back to the key name if it also
            // fails.
            return getMessage();
        }
    }
}
