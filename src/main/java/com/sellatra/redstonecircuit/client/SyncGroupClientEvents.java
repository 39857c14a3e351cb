/*
 * Listens on the client game bus for the player logging out of a world and clears SyncGroupView
 * then, so a sync-group view cached in one world is never shown in the next.
 */
package com.sellatra.redstonecircuit.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * 同步组客户端事件：登出时清空本端的同步组视图缓存。
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class SyncGroupClientEvents {

    private SyncGroupClientEvents() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        SyncGroupView.clear();
    }
}
