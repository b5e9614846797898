/*
 * Splits an EDI payload into segments and reads a segment's tag and element values, driven by the
 * separators, terminator and release character of the EdiSyntax passed to each call. splitSegments
 * cuts the payload at terminators while keeping escaped characters in place, and tag and
 * elementValue work on one of those segments. elementValue splits twice, first into elements and
 * then into components, and removes release characters only from the value it returns.
 */
package com.garravan.diff.core.comparator.edi;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares EDI segments and reads them: splits a payload into segments and a segment into its
 * elements, honouring the release character.
 */
public class EdiSegmentComparator {

    public boolean isEqual(String oldSegment, String newSegment) {
        return oldSegment.equals(newSegment);
    }

    /**
     * The segments of the payload without terminators and surrounding line breaks.
     */
    public List<String> splitSegments(String payload, EdiSyntax syntax) {
        List<String> segments = new ArrayList<>();
        int start = 0;
        // A UNA service string is taken as a fixed nine-character header. Its first eight
        // characters become a segment and the ninth is skipped, so the scan starts at index 9.
        if (payload.startsWith("UNA") && payload.length() >= 9) {
            segments.add(payload.substring(0, 8));
            start = 9;
        }
        StringBuilder segment = new StringBuilder();
        for (int i = start; i < payload.length(); i++) {
            char character = payload.charAt(i);
            // A release character is copied together with the character after it, so an escaped
            // terminator does not end the segment. A release character in the last position is
            // treated as an ordinary character.
            if (syntax.getReleaseCharacter() != 0 && character == syntax.getReleaseCharacter() && i + 1 < payload.length()) {
                segment.append(character).append(payload.charAt(++i));
            } else if (character == syntax.getSegmentTerminator() || (syntax.isLineBreakTerminator() && (character == '\n' || character == '\r'))) {
                addSegment(segments, segment);
            } else {
                segment.append(character);
            }
        }
        addSegment(segments, segment);
        return segments;
    }

    private void addSegment(List<String> segments, StringBuilder segment) {
        // Only leading and trailing CR/LF are stripped, so inner line breaks stay. Segments that
        // are blank after stripping are dropped, which means consecutive terminators never produce
        // empty entries.
        String text = segment.toString().replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
        if (!text.trim().isEmpty()) {
            segments.add(text);
        }
        segment.setLength(0);
    }

    public String tag(String segment, EdiSyntax syntax) {
        if (segment.startsWith("UNA")) {
            return "UNA";
        }
        int end = 0;
        // The tag ends at the first data separator, or at the tag separator when one is set. The
        // text before it is trimmed and upper-cased.
        while (end < segment.length()
            && segment.charAt(end) != syntax.getDataSeparator()
            && (syntax.getTagSeparator() == 0 || segment.charAt(end) != syntax.getTagSeparator())) {
            end++;
        }
        return segment.substring(0, end).trim().toUpperCase();
    }

    /**
     * The value of the referenced element (and component) of the segment, null when the segment
     * has no such element.
     */
    public String elementValue(String segment, EdiSyntax syntax, EdiComparisonContext.ElementReference reference) {
        // With splitTag set, the tag becomes element 0, so element indices count from the tag. For
        // example, with '+' and ':' as separators, "NAD+BY+123:9" gives [NAD, BY, 123:9], and
        // element 2, component 2 gives "9".
        List<String> elements = split(segment, syntax.getDataSeparator(), syntax, true);
        if (reference.getElement() >= elements.size()) {
            return null;
        }
        String element = elements.get(reference.getElement());
        if (reference.getComponent() <= 0) {
            return unescape(element, syntax);
        }
        List<String> components = split(element, syntax.getComponentSeparator(), syntax, false);
        // Components are 1-based. A component of 0 or below returns the whole element, unescaped.
        return reference.getComponent() <= components.size() ? components.get(reference.getComponent() - 1) : null;
    }

    private List<String> split(String text, char separator, EdiSyntax syntax, boolean splitTag) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (syntax.getReleaseCharacter() != 0 && character == syntax.getReleaseCharacter() && i + 1 < text.length()) {
                // When splitting elements, release characters are kept so that the later component
                // split still sees escaped separators. The component split drops them.
                if (splitTag) {
                    part.append(character);
                }
                part.append(text.charAt(++i));
            } else if (character == separator || (splitTag && parts.isEmpty() && syntax.getTagSeparator() != 0 && character == syntax.getTagSeparator())) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(character);
            }
        }
        parts.add(part.toString());
        return parts;
    }

    private String unescape(String text, EdiSyntax syntax) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (syntax.getReleaseCharacter() != 0 && character == syntax.getReleaseCharacter() && i + 1 < text.length()) {
                character = text.charAt(++i);
            }
            result.append(character);
        }
        return result.toString();
    }
}
