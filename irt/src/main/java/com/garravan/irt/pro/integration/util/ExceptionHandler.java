/*
 * Turns a DirectoryOperationException into a single multi-line error text that combines the
 * caller's context, the exception's own messages and an XML dump of its log message collection.
 */
package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.directory.exception.DirectoryOperationException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ExceptionHandler {

    /**
     * One mapper is shared by all calls. Jackson mappers can be reused across threads once
     * configured.
     */
    private static final XmlMapper xmlMapper = new XmlMapper();

    /**
     * Appends the caller's message, the exception message and each message-log line, each followed
     * by a newline, then adds the XML. For message Save failed, exception text E and log lines a
     * and b, the result is those four on separate lines, then Full response: followed by the XML.
     * If XML conversion fails, a placeholder with the Jackson error text takes its place, so the
     * method still returns a message instead of throwing.
     */
    public static String handleDirectoryOperationException(DirectoryOperationException ex, String message) {
        StringBuilder errorMsg = new StringBuilder(message + "\n").append(ex.getMessage()).append("\n");
        for (String msg : ex.getMessageLog()) {
            errorMsg.append(msg).append("\n");
        }
        errorMsg.append("Full response: ");
        try {
            String xml = xmlMapper.writeValueAsString(ex.getLogMessageCollection());
            errorMsg.append(xml).append("\n");
        } catch (JsonProcessingException e) {
            errorMsg.append(String.format("<can't convert to xml: %s>", ExceptionUtils.getMessage(e)));
        }
        return errorMsg.toString();
    }
}
