// Stand-in for Minecraft's net.minecraft.core.HolderGetter (plain replacement: only what redstonecircuit calls).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
