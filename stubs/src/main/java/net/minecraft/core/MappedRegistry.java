// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (plain replacement: only what redstonecircuit calls).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

// A writable registry: entries may be added at any time, each gets the next numeric id.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final Function<T, Holder.Reference<T>> intrusiveHolder;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable Function<T, Holder.Reference<T>> intrusiveHolder) {
        this.key = key;
        this.intrusiveHolder = intrusiveHolder;
    }

    @Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Duplicate registration " + entryKey);
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice: " + entryKey);
        // With an intrusive-holder function, the holder is made here by applying it to the value.
        // The game's registry instead takes the holder the value created beforehand and fails if
        // there is none.
        Holder.Reference<T> ref = intrusiveHolder != null ? intrusiveHolder.apply(value) : Holder.Reference.createStandAlone(entryKey);
        ref.bindKey(entryKey);
        ref.bindValue(value);
        byLocation.put(entryKey.location(), ref);
        byKey.put(entryKey, value);
        byValue.put(value, ref);
        toId.put(value, byId.size());
        byId.add(value);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public synchronized @Nullable T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }
    @Override public @Nullable T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    @Override public synchronized @Nullable ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().location();
    }
    @Override public synchronized boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId).iterator(); }
    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(k.location())); }
    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        };
    }
    @Override public String toString() { return "Registry[" + key + "]"; }
}
