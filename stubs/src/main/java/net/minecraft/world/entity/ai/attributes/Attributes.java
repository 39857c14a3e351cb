// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * The holders here are direct; Minecraft registers each one in the attribute registry.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("attribute.name.player.block_interaction_range", 4.5, 0.0, 64.0));

    private Attributes() {
    }
}
