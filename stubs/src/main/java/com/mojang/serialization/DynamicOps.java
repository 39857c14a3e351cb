// Stand-in for Mojang DFU's com.mojang.serialization.DynamicOps (plain replacement: only what redstonecircuit calls).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** A data format (NBT, JSON...) as seen by codecs. Maps are keyed by strings. */
public interface DynamicOps<T> {
    T createNumeric(Number value);

    default T createInt(int value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createNumeric((byte) (value ? 1 : 0)); }

    T createString(String value);

    T createList(Stream<T> input);

    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }

    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createNumeric)); }

    T createMap(Map<String, T> map);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> items = stream.toList();
            int[] values = new int[items.size()];
            for (int i = 0; i < values.length; i++) {
                DataResult<Number> n = getNumberValue(items.get(i));
                if (n.isError()) return DataResult.error(() -> "Some elements are not ints: " + input);
                values[i] = n.result().orElseThrow().intValue();
            }
            return DataResult.success(IntStream.of(values));
        });
    }

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMapValues(T input);

    /** Rebuilds {@code input} in another format: maps, lists, strings and numbers. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // This default tries a map, then a string, a number and a list, in that order, and throws
        // for anything else. In DFU convertTo has no default, and each ops converts a value by its
        // own type.
        DataResult<Map<String, T>> map = getMapValues(input);
        if (!map.isError()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.result().orElseThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<String> string = getStringValue(input);
        if (!string.isError()) return out.createString(string.result().orElseThrow());
        DataResult<Number> number = getNumberValue(input);
        if (!number.isError()) return out.createNumeric(number.result().orElseThrow());
        DataResult<Stream<T>> list = getStream(input);
        if (!list.isError()) return out.createList(list.result().orElseThrow().map(e -> convertTo(out, e)));
        throw new IllegalArgumentException("Cannot convert " + input);
    }
}
