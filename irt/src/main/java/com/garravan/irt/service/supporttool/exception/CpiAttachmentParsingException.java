package com.garravan.irt.service.supporttool.exception;

/**
 * Thrown when an attachment of a CPI message processing log can't be parsed.
 */
public class CpiAttachmentParsingException extends Exception {

    public CpiAttachmentParsingException(String message) {
        super(message);
    }
}
