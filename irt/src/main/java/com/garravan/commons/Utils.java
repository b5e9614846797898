/*
 * Generic helpers for turning lists into lookup maps or value sets, reading order-number-like
 * values from XML through XPath, writing zip entries, formatting 32-character GUIDs, guessing a
 * byte array's charset with ICU, and counting whole days between dates. The map and set builders
 * take key and value functions and return new mutable collections, which are empty for a null or
 * empty input. The XPath readers try expressions in the order the collection yields them and
 * return the first usable result.
 */
package com.garravan.commons;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * When two objects share an id, the later one overwrites the earlier.
     */
    public static <T> Map<String, T> buildIdToObjectMap(List<T> objects, java.util.function.Function<T, String> idFetcher) {
        Map<String, T> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            resultMap.put(idFetcher.apply(object), object);
        }
        return resultMap;
    }

    public static <K, V, T> Map<K, V> buildMapFromList(List<T> objects, java.util.function.Function<T, K> keyFetcher, java.util.function.Function<T, V> valueFetcher) {
        Map<K, V> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            resultMap.put(keyFetcher.apply(object), valueFetcher.apply(object));
        }
        return resultMap;
    }

    /**
     * Each key keeps its first-seen values in order; a repeated value is skipped through a linear
     * List.contains check.
     */
    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromList(List<T> objects, java.util.function.Function<T, K> keyFetcher, java.util.function.Function<T, V> valueFetcher) {
        Map<K, List<V>> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            K key = keyFetcher.apply(object);
            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new ArrayList<>());
            }
            V value = valueFetcher.apply(object);
            if (!resultMap.get(key).contains(value)) {
                resultMap.get(key).add(value);
            }
        }
        return resultMap;
    }

    /**
     * Unlike buildMultiValueMapFromList, duplicates are kept, so every object appears in its key's
     * list.
     */
    public static <T> Map<String, List<T>> buildIdToObjectsMapFromList(List<T> objects, java.util.function.Function<T, String> keyFetcher) {
        Map<String, List<T>> resultMap = new HashMap<>();
        if (CollectionUtils.isEmpty(objects)) {
            return resultMap;
        }
        for (T object : objects) {
            String key = keyFetcher.apply(object);
            if (!resultMap.containsKey(key)) {
                resultMap.put(key, new ArrayList<>());
            }
            resultMap.get(key).add(object);
        }
        return resultMap;
    }

    public static <T, V> Set<V> getValuesSet(Collection<T> entities, java.util.function.Function<T, V> valueFetcher) {
        Set<V> values = new HashSet<>();
        return getValuesSet(values, entities, valueFetcher);
    }

    public static <T, V> Set<V> getValuesSetWithTheSameOrder(Collection<T> entities, java.util.function.Function<T, V> valueFetcher) {
        Set<V> values = new LinkedHashSet<>();
        return getValuesSet(values, entities, valueFetcher);
    }

    /**
     * Keeps the order in which values first appear, drops duplicates and skips nulls.
     */
    public static <T, V> List<V> getValuesList(Collection<T> entities, java.util.function.Function<T, V> valueFetcher) {
        return new ArrayList<>(getValuesSetWithTheSameOrder(entities, valueFetcher));
    }

    /**
     * Removes every non-word character and the underscore from each extracted value, so "AB-12_3"
     * becomes "AB123"; the first non-blank result is returned, and null is returned if there is
     * none.
     */
    public static String getAlphaNumericValueFromXmlByXPath(byte[] payload, Collection<String> xPathExpressions) {
        for (String xPathExpr : xPathExpressions) {
            String valueString = XMLUtils.extractValues(xPathExpr, payload).replaceAll("[\\W_]", "");
            if (StringUtils.isBlank(valueString) || !StringUtils.isAlphanumeric(valueString)) {
                continue;
            }
            return valueString;
        }
        return null;
    }

    /**
     * Keeps only digits, then strips leading zeros while keeping one zero: "PO-000120" gives "120"
     * and "000" gives "0".
     */
    public static String getDigitalValueFromXmlByXPath(byte[] payload, Collection<String> xPathExpressions) {
        for (String xPathExpr : xPathExpressions) {
            String valueString = XMLUtils.extractValues(xPathExpr, payload).replaceAll("\\D", "");
            if (StringUtils.isBlank(valueString) || !StringUtils.isNumeric(valueString)) {
                continue;
            }
            return valueString.replaceFirst("^0+(?!$)", "");
        }
        return null;
    }

    /**
     * Writes exactly one entry per call; the stream stays open, and the caller must finish and
     * close it.
     */
    public static void writeToFile(ZipOutputStream zipOut, String fileName, byte[] content) throws IOException {
        ZipEntry zipEntry = new ZipEntry(fileName);
        zipOut.putNextEntry(zipEntry);
        zipOut.write(content);
        zipOut.closeEntry();
    }

    /**
     * Splits a 32-character string 8-4-4-4-12; null or any other length is returned unchanged.
     */
    public static String addDashesToGuid(String guid) {
        if (guid != null && guid.length() == 32) {
            return String.format("%s-%s-%s-%s-%s", guid.substring(0, 8), guid.substring(8, 12), guid.substring(12, 16), guid.substring(16, 20), guid.substring(20, 32));
        }
        return guid;
    }

    /**
     * Null or empty input, no ICU matches, or UTF-8 as the top match all give "UTF-8". Otherwise
     * UTF-8 still wins when it appears among the matches within 25 confidence points of the top
     * one: top ISO-8859-1 at 60 with UTF-8 at 40 (gap 20) gives UTF-8, but UTF-8 at 30 (gap 30)
     * gives ISO-8859-1. Any exception also gives "UTF-8".
     */
    public static String determineEncoding(byte[] payload) {
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            if (ArrayUtils.isEmpty(payload)) {
                return "UTF-8";
            }
            charsetDetector.setText(payload);
            CharsetMatch[] charsetMatches = charsetDetector.detectAll();
            if (ArrayUtils.isEmpty(charsetMatches) || charsetMatches[0].getName().equals("UTF-8")) {
                return "UTF-8";
            }
            CharsetMatch firstMatch = charsetMatches[0];
            List<CharsetMatch> selectResult = ListUtils.select(Arrays.asList(charsetMatches), charsetMatch -> charsetMatch.getName().equals("UTF-8"));
            CharsetMatch utf8Match = CollectionUtils.isNotEmpty(selectResult) ? selectResult.get(0) : null;
            if (utf8Match == null) {
                return firstMatch.getName();
            }
            if (firstMatch.getConfidence() - utf8Match.getConfidence() <= 25) {
                return utf8Match.getName();
            } else {
                return firstMatch.getName();
            }
        } catch (Exception ex) {
            log.warn("Couldn't determine encoding: " + ex.getMessage());
            return "UTF-8";
        }
    }

    /**
     * Uses the absolute gap, so argument order does not matter, and truncates to whole days, so 36
     * hours gives 1.
     */
    public static long getDifferenceInDays(final Date date1, final Date date2) {
        final long diff = Math.abs(date2.getTime() - date1.getTime());
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Shared by both public getValuesSet variants; the set passed in decides whether insertion
     * order is kept, and null values are never added.
     */
    private static <T, V> Set<V> getValuesSet(Set<V> result, Collection<T> entities, java.util.function.Function<T, V> valueFetcher) {
        if (CollectionUtils.isEmpty(entities)) {
            return result;
        }
        for (T entity : entities) {
            V value = valueFetcher.apply(entity);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }
}
