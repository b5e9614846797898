/*
 * Resolves XML namespace prefixes to URIs and back from a prefix map fixed at construction, for
 * APIs such as XPath that take a javax.xml NamespaceContext.
 */
package com.garravan.irt.service.supporttool;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class CustomNamespaceContext implements NamespaceContext {
    private final Map<String, String> map;

    public CustomNamespaceContext(Map<String, String> map) {
        this.map = map;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        // A null or unmapped prefix gives an empty string instead of null.
        if (prefix != null && map.get(prefix) != null) {
            return map.get(prefix);
        }
        return "";
    }

    @Override
    public String getPrefix(String namespaceURI) {
        if (namespaceURI == null) {
            return "";
        }
        // Compares URIs ignoring case and returns the first matching key in the map's iteration
        // order, so when two prefixes share a URI, the one returned depends on the map.
        for (String key : map.keySet()) {
            if (namespaceURI.equalsIgnoreCase(map.get(key))) {
                return key;
            }
        }
        return "";
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        // dummy implementation
        return null;
    }

}
