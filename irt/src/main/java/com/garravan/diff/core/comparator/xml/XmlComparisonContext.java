package com.garravan.diff.core.comparator.xml;

import com.garravan.diff.core.comparator.ComparisonContext;

import java.util.IdentityHashMap;
import java.util.Map;

import lombok.Getter;

import org.dom4j.Element;

/**
 * Options and per-comparison state of an XML comparison.
 */
@Getter
public class XmlComparisonContext extends ComparisonContext {

    private final boolean ignoreNamespaces;
    private final boolean ignoreAttributes;
    private final boolean trimWhitespaces;
    /**
     * Identity of the elements that are items of a collection with an identification rule.
     */
    private final Map<Element, String> identityKeys = new IdentityHashMap<>();
    private final Map<Element, String> canonicalForms = new IdentityHashMap<>();

    public XmlComparisonContext(boolean ignoreNamespaces, boolean ignoreAttributes, boolean trimWhitespaces) {
        this.ignoreNamespaces = ignoreNamespaces;
        this.ignoreAttributes = ignoreAttributes;
        this.trimWhitespaces = trimWhitespaces;
    }
}
