// Stand-in for Sable's dev.ryanhcode.sable.api.event.SableSubLevelContainerReadyEvent (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.world.level.Level;

/** Listener told when a level's sub-level container has been made. */
@FunctionalInterface
public interface SableSubLevelContainerReadyEvent {
    void onSubLevelContainerReady(Level level, SubLevelContainer container);
}
