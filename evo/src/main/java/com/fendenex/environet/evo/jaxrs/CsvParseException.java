package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

/**
 * A CSV file or one of its values could not be parsed; the message comes from the message bundle
 * (English in getMessage, the user's locale in getLocalizedMessage).
 */
public class CsvParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final MessageKeys messageKey;
    private final Object[] args;

    public CsvParseException(MessageKeys messageKey, Object... args) {
        super(messageKey == null ? null : messageKey.name());
        this.messageKey = messageKey;
        this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String getMessage() {
        try {
            return LocaleService.formatEnglishMessage(messageKey, args);
        } catch (RuntimeException e) {
            return super.getMessage();
        }
    }

    @Override
    public String getLocalizedMessage() {
        try {
            return LocaleService.formatMessage(messageKey, args);
        } catch (RuntimeException e) {
            return getMessage();
        }
    }
}
