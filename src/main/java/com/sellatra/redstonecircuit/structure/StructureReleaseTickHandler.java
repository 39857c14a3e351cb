package com.sellatra.redstonecircuit.structure;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Drives in-flight structure-release jobs. */
public final class StructureReleaseTickHandler {

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Only server levels drive releases; client level ticks are ignored.
        if (event.getLevel() instanceof ServerLevel level) {
            StructureRelease.tick(level);
        }
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Journal entries left when the previous run stopped mid-release are recovered once the
        // server has started.
        ReleaseJournal.recover(event.getServer());
    }

    /**
     * A stopping server finishes nothing: live jobs are dropped while
     * their journal entries stay for recovery on the next start.
     */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        StructureRelease.forgetAll();
    }
}
