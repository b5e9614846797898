package com.garravan.irt.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class CustomCollectors {

    /**
     * Creates collector that will return {@link java.util.Map} that allows nullable keys and nullable values. Exception
     * is thrown in case of duplicated key.
     *
     * @param keyMapper   map operation for key
     * @param valueMapper map operation for value
     * @param <T>         input type
     * @param <K>         key type
     * @param <U>         value type
     * @return map collector
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMapOfNullables(Function<? super T, ? extends K> keyMapper,
                                                                        Function<? super T, ? extends U> valueMapper) {

        // Both flags false: null keys and null values are stored as entries.
        return toMapOfNullables(keyMapper, valueMapper, HashMap::new, false, false);
    }

    /**
     * Creates collector that will return {@link java.util.Map} that allows nullable keys and nullable values. Exception
     * is thrown in case of duplicated key. Entries with null key are skipped
     *
     * @param keyMapper   map operation for key
     * @param valueMapper map operation for value
     * @param <T>         input type
     * @param <K>         key type
     * @param <U>         value type
     * @return map collector
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMapOfNullablesSkippingEntriesWithNullKey(Function<? super T, ? extends K> keyMapper,
                                                                                                  Function<? super T, ? extends U> valueMapper) {

        return toMapOfNullables(keyMapper, valueMapper, HashMap::new, true, false);
    }

    /**
     * Creates collector that will return {@link java.util.Map} that allows nullable keys and nullable values. Exception
     * is thrown in case of duplicated key. Entries with null values are skipped
     *
     * @param keyMapper   map operation for key
     * @param valueMapper map operation for value
     * @param <T>         input type
     * @param <K>         key type
     * @param <U>         value type
     * @return map collector
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMapOfNullablesSkippingEntriesWithNullValue(Function<? super T, ? extends K> keyMapper,
                                                                                                    Function<? super T, ? extends U> valueMapper) {

        return toMapOfNullables(keyMapper, valueMapper, HashMap::new, false, true);
    }

    /**
     * Creates collector that will return {@link java.util.Map} that allows nullable keys and nullable values. Exception
     * is thrown in case of duplicated key. Entries with null key or null values are skipped
     *
     * @param keyMapper   map operation for key
     * @param valueMapper map operation for value
     * @param <T>         input type
     * @param <K>         key type
     * @param <U>         value type
     * @return map collector
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMapOfNullablesSkippingEntriesWithNullKeyOrValue(Function<? super T, ? extends K> keyMapper,
                                                                                                         Function<? super T, ? extends U> valueMapper) {

        return toMapOfNullables(keyMapper, valueMapper, HashMap::new, true, true);
    }

    /**
     * Creates collector that will return {@link java.util.Map} that allows nullable keys and nullable values. Exception
     * is thrown in case of duplicated key.
     *
     * @param keyMapper    map operation for key
     * @param valueMapper  map operation for value
     * @param mapSupplier  supplier that creates destination map
     * @param <T>          input type
     * @param <K>          key type
     * @param <U>          value type
     * @param <M>          destination map type
     * @param skipEntryIfKeyIsNull   if true then entry with null key will be skipped
     * @param skipEntryIfValueIsNull if true then entry with null value will be skipped
     * @return map collector
     */
    public static <T, K, U, M extends Map<K, U>> Collector<T, ?, Map<K, U>> toMapOfNullables(Function<? super T, ? extends K> keyMapper,
                                                                                             Function<? super T, ? extends U> valueMapper,
                                                                                             Supplier<M> mapSupplier,
                                                                                             boolean skipEntryIfKeyIsNull,
                                                                                             boolean skipEntryIfValueIsNull) {

        // All elements are gathered into a list first so the map is built in one pass with HashMap
        // semantics, which permit null keys and values where Collectors.toMap would reject a null
        // value.
        return Collectors.collectingAndThen(Collectors.toList(), list -> {

            // The supplier's map type M is widened to Map<K, U> in the result; a sorted supplier
            // that rejects null keys would throw on a null key here.
            Map<K, U> map = mapSupplier.get();

            list.forEach(item -> {

                K key = keyMapper.apply(item);
                U value = valueMapper.apply(item);

                // Skips happen before the duplicate check, so two items with a null key are not a
                // duplicate when null keys are skipped.
                if (skipEntryIfKeyIsNull && key == null) return;
                if (skipEntryIfValueIsNull && value == null) return;

                // containsKey rather than a put result check, because a previous null value would
                // make put return null and hide the duplicate.
                if (map.containsKey(key)) {
                    throw new IllegalStateException(String.format("Duplicate key %s", key));
                }

                map.put(key, value);
            });

            return map;
        });
    }

    private CustomCollectors() {

    }

}
