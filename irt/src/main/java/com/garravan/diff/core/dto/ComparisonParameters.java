package com.garravan.diff.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Options of one comparison.
 */
@Getter
@Setter
@ToString
public class ComparisonParameters {

    /**
     * Charset of the old (expected) payload; UTF-8 when not set.
     */
    private String expectedMessageEncoding;

    /**
     * Charset of the new (actual) payload; UTF-8 when not set.
     */
    private String actualMessageEncoding;

    /**
     * How text and binary payloads are cut into the units that are compared: a value of 0 cuts at
     * line ends, a positive value n also cuts every n characters (bytes), so that a long line is
     * not compared as one unit. Without a value, text is cut at line ends and binary payloads into
     * lines of 16 bytes.
     */
    private int[] arrayOfCountsCharsInComparingBlock;

    /**
     * EDI: the element whose value pairs the functional groups of both payloads, written as the
     * segment tag and the element position, e.g. "GS06" or "UNG05" (for a tag with digits
     * separated, e.g. "N1-04", optionally followed by the component position); groups are paired
     * by position when not set.
     */
    private String groupCorrelationKey;

    /**
     * EDI: the element whose value pairs the messages (transaction sets) of both payloads, e.g.
     * "BGM02" or "ST02"; messages are paired by position when not set.
     */
    private String messageCorrelationKey;

    private boolean ignoreXmlAttributes = false;

    /**
     * XML: leading and trailing whitespace of text is not compared, and whitespace-only text
     * between elements is dropped.
     */
    private boolean trimWhitespacesInXml = true;
}
