package com.garravan.commons.encoding;

import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoding determination rule is set of conditions to override the encoding determined for a payload
 */
public class EncodingDeterminationRule implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(EncodingDeterminationRule.class);

    private List<String> partners;

    private List<String> messages;

    private FileType fileType;

    private String payloadMatchingExpression;

    private String encoding;

    /**
     * Determines and returns encoding of passed byte array according to the provided encoding determination rules
     * For each encoding determination rule following checks are run:
     * - partner check - treated as passed if the rule has no partners or current partner is in the rule
     * - message check - treated as passed if the rule has no messages or current message is in the rule
     * - file type check - treated as passed if the rule has no file type or it matches file type of current document
     * - payload matching expression check - treated as passed if the rule has no expression or payload matches regular expression in the rule
     * For every encoding determination rule all checks are run, if they were passed rule is matched and encoding is returned
     * If no matched rule was found, result of #Utils.determineEncoding(byte[]) is returned
     * If payload is empty then result of #Utils.determineEncoding(byte[]) is returned
     *
     * @param encodingDeterminationRules list of rules for encoding determination
     * @param fileType                   file type
     * @param partner                    partner
     * @param message                    message
     * @param payload                    payload whose encoding is determined
     * @return encoding of the first matched rule or result of Utils.determineEncoding when no encoding rule is matched
     */
    public static String determineEncoding(List<EncodingDeterminationRule> encodingDeterminationRules, FileType fileType, String partner, String message, byte[] payload) {
        log.trace("#determineEncoding(List<EncodingDeterminationRule> encodingDeterminationRules, FileType fileType, String partner, String message, byte[] payload): {}, {}, {}, {}, ...", encodingDeterminationRules, fileType, partner, message);
        // Rules are skipped entirely when the list is null or empty or the payload is null or
        // empty; the fallback then gets the same payload, including a null one.
        if (CollectionUtils.isNotEmpty(encodingDeterminationRules) && ArrayUtils.isNotEmpty(payload)) {

            // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
            // loss or replacement characters and the regex sees every original byte value.
            String stringifiedPayload = new String(payload, StandardCharsets.ISO_8859_1);
            // Rules are tried in list order and the first full match wins, so callers that want
            // specific rules to win must order the list first.
            for (EncodingDeterminationRule encodingDeterminationRule : encodingDeterminationRules) {
                if (encodingDeterminationRuleIsMatched(encodingDeterminationRule, fileType, partner, message, stringifiedPayload)) {
                    // The matched rule's encoding is returned as stored; nothing here checks that
                    // it names a supported charset.
                    return encodingDeterminationRule.getEncoding();
                }
            }
        }
        return Utils.determineEncoding(payload);
    }

    /**
     * Same checks as validateThrowingError, but any exception becomes false instead of
     * propagating.
     */
    public boolean validate() {
        try {
            validateThrowingError();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void validateThrowingError() {
        // A rule with only a payload expression is rejected, so every valid rule is narrowed by at
        // least partner, message or file type.
        if (CollectionUtils.isEmpty(partners) && CollectionUtils.isEmpty(messages) && getFileType() == null) {
            throw new IllegalArgumentException(String.format("Encoding determination rule must have at least partners, messages or fileType: %s", this));
        }
        if (StringUtils.isBlank(encoding)) {
            throw new IllegalArgumentException(String.format("Encoding determination rule must have encoding value: %s", this));
        }
        // The expression is compiled only to check its syntax; the compiled pattern is not kept.
        if (StringUtils.isNotBlank(payloadMatchingExpression)) {
            try {
                Pattern.compile(payloadMatchingExpression);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException(String.format("Encoding determination rule has invalid payload matching expression: %s, %s", this, ExceptionUtils.getMessage(ex)));
            }
        }
    }

    /**
     * Every configured criterion must pass; an empty or null criterion on the rule accepts any
     * value, including a null partner, message or file type.
     */
    private static boolean encodingDeterminationRuleIsMatched(EncodingDeterminationRule encodingDeterminationRule, FileType fileType, String partner, String message, String payload) {
        if (CollectionUtils.isNotEmpty(encodingDeterminationRule.getPartners()) && !encodingDeterminationRule.getPartners().contains(partner)) {
            return false;
        }
        if (CollectionUtils.isNotEmpty(encodingDeterminationRule.getMessages()) && !encodingDeterminationRule.getMessages().contains(message)) {
            return false;
        }
        if (encodingDeterminationRule.getFileType() != null && !encodingDeterminationRule.getFileType().equals(fileType)) {
            return false;
        }
        // Uses isNotEmpty, unlike the isNotBlank check in validation, so a whitespace-only
        // expression is compiled here and must be found in the payload.
        if (StringUtils.isNotEmpty(encodingDeterminationRule.getPayloadMatchingExpression())) {
            // The pattern is compiled again on every call; an invalid expression throws
            // PatternSyntaxException here unless the rule was validated first.
            Pattern pattern = Pattern.compile(encodingDeterminationRule.getPayloadMatchingExpression());
            Matcher matcher = pattern.matcher(payload);
            // find() matches anywhere in the payload, not the whole payload.
            return matcher.find();
        }
        return true;
    }

    public List<String> getPartners() {
        return this.partners;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    public FileType getFileType() {
        return this.fileType;
    }

    public String getPayloadMatchingExpression() {
        return this.payloadMatchingExpression;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setPartners(List<String> partners) {
        this.partners = partners;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setPayloadMatchingExpression(String payloadMatchingExpression) {
        this.payloadMatchingExpression = payloadMatchingExpression;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String toString() {
        return "EncodingDeterminationRule(partners=" + this.getPartners() + ", messages=" + this.getMessages() + ", fileType=" + this.getFileType() + ", payloadMatchingExpression=" + this.getPayloadMatchingExpression() + ", encoding=" + this.getEncoding() + ")";
    }
}
