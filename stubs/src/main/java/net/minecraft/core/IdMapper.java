// Stand-in for Minecraft's net.minecraft.core.IdMapper (plain replacement: only what redstonecircuit calls).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

// Numbers values in the order they are added.
public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public synchronized void add(T value) {
        // A repeated value keeps its first id here; the game's add gives it a new id.
        if (toId.containsKey(value)) return;
        toId.put(value, byId.size());
        byId.add(value);
    }
    public synchronized int getId(T value) { return toId.getOrDefault(value, -1); }
    @Nullable public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    public synchronized int size() { return byId.size(); }
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(byId).iterator(); }
}
