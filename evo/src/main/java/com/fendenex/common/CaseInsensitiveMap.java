/*
 * A TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so keys such as "Rack" and "RACK" share one
 * entry; get and containsKey answer null and false for a null key instead of handing it to the
 * comparator.
 */
package com.fendenex.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose string keys compare without regard to case.
 */
public class CaseInsensitiveMap<K extends String, V> extends TreeMap<K, V> {

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    public CaseInsensitiveMap() {
        super((java.util.Comparator<? super K>) String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveMap(Map<? extends K, ? extends V> map) {
        this();
        putAll(map);
    }

    @Override
    public V get(Object key) {
        return key == null ? null : super.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key);
    }
}
