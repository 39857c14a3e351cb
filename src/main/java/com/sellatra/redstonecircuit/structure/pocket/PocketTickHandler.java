/*
 * Hooks the pocket dimension into server events: after each of its ticks it drives PocketCommand
 * and, when config allows, copies time and weather from the overworld; on server stop it clears
 * the static caches of PocketCommand and PocketSpace.
 */
package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RCConfig;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * 口袋维度的 tick 处理：驱动 {@link PocketCommand}，并按配置从主世界同步时间和天气。
 */
public final class PocketTickHandler {

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        // Client levels and every other dimension are skipped.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !PocketDimension.STRUCTURE_SPACE.equals(level.dimension())) {
            return;
        }
        PocketCommand.tick(level);
        if (RCConfig.structurePocketSyncEnvironment()) {
            ServerLevel overworld = level.getServer().overworld();
            // The identity check stops a level from syncing with itself.
            if (overworld != null && overworld != level) {
                PocketSpace.of(level).syncEnvironmentFrom(overworld);
            }
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // 服务端停止时清掉按服务端缓存的状态。
        PocketCommand.clear();
        // Cached spaces belong to the stopped server, so the next start rebuilds them from the
        // save.
        PocketSpace.forgetAll();
    }
}
