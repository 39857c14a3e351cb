// Stand-in for Minecraft's net.minecraft.tags.TagKey (plain replacement: only what redstonecircuit calls).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A named tag of a registry; membership is held by each entry's Holder.Reference (bindTags).
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }
    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
