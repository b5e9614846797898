package com.garravan.diff.core.comparator.edi;

import com.garravan.diff.core.comparator.ComparisonContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Separators of the payloads and the correlation keys of one EDI comparison.
 */
@Getter
public class EdiComparisonContext extends ComparisonContext {

    private static final Pattern LETTER_TAG_KEY = Pattern.compile("^([A-Za-z]+)(\\d+)$");

    private final EdiSyntax oldSyntax;
    private final EdiSyntax newSyntax;
    private final ElementReference groupCorrelationKey;
    private final ElementReference messageCorrelationKey;

    public EdiComparisonContext(EdiSyntax oldSyntax, EdiSyntax newSyntax, String groupCorrelationKey, String messageCorrelationKey) {
        this.oldSyntax = oldSyntax;
        this.newSyntax = newSyntax;
        this.groupCorrelationKey = parse(groupCorrelationKey);
        this.messageCorrelationKey = parse(messageCorrelationKey);
    }

    /**
     * Reads a key such as "BGM02" (segment tag and element position) or, for tags with digits,
     * "N1-04" or "N1.04.2" (tag, element and component position separated).
     */
    static ElementReference parse(String key) {
        if (StringUtils.isBlank(key)) {
            return null;
        }
        String trimmedKey = key.trim();
        String[] parts = trimmedKey.split("[^A-Za-z0-9]+");
        if (parts.length >= 2 && StringUtils.isNumeric(parts[1])) {
            int component = parts.length >= 3 && StringUtils.isNumeric(parts[2]) ? Integer.parseInt(parts[2]) : 0;
            return new ElementReference(parts[0].toUpperCase(), Integer.parseInt(parts[1]), component);
        }
        Matcher matcher = LETTER_TAG_KEY.matcher(trimmedKey);
        if (matcher.matches()) {
            return new ElementReference(matcher.group(1).toUpperCase(), Integer.parseInt(matcher.group(2)), 0);
        }
        return null;
    }

    /**
     * An element of a segment: the tag, the 1-based element position and, when above 0, the
     * 1-based component position.
     */
    @Getter
    public static final class ElementReference {
        private final String tag;
        private final int element;
        private final int component;

        ElementReference(String tag, int element, int component) {
            this.tag = tag;
            this.element = element;
            this.component = component;
        }
    }
}
