// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelResourceLocation (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model's name: the resource id plus a variant ("standalone" for a model loaded on its own). */
public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
