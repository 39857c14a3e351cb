// Stand-in for Create's com.simibubi.create.api.registry.SimpleRegistry (plain replacement: a map from key to value).
package com.simibubi.create.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Values registered per key; a later registration for the same key replaces the earlier one. */
public class SimpleRegistry<K, V> {
    private final Map<K, V> values = new ConcurrentHashMap<>();

    public static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>();
    }

    public void register(K key, V value) {
        values.put(key, value);
    }

    @Nullable
    public V get(K key) {
        return key == null ? null : values.get(key);
    }

    /** The value of a block state's block (for block-keyed registries). */
    @Nullable
    @SuppressWarnings("unchecked")
    public V get(BlockState state) {
        return state == null ? null : values.get((K) state.getBlock());
    }
}
