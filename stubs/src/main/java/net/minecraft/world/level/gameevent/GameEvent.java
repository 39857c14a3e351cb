// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** A named vibration kind; nothing listens for them in this host. */
public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder<GameEvent> BLOCK_DESTROY = register("block_destroy");

    private static Holder<GameEvent> register(String name) {
        return Holder.direct(new GameEvent(name, 16));
    }
}
