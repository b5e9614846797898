/*
 * Contract for parsers that turn raw document bytes into named header fields.
 */
package com.garravan.commons.parser;

import java.util.Map;

public interface DocumentParser {

    Map<String, String> parse(byte[] documentData);
}
