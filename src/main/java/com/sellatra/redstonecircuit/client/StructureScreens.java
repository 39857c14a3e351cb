/*
 * Runs only on the client. An open-structure-screen payload opens one of two screens, chosen by
 * whether the client's own world already holds a StructureBlockEntity at the payload's position.
 * On logout, any open design screen is closed and the structure caches are emptied, so nothing
 * carries into the next world.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.network.RCNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * 客户端结构屏分发：按目标位置在本地世界中是否已是结构块来选择打开哪个屏幕。
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class StructureScreens {

    /**
     * 客户端执行此负载：已放下则开「结构产物屏」，否则开设计屏。
     */
    public static void open(RCNetwork.OpenStructureScreenPayload message) {
        Minecraft mc = Minecraft.getInstance();
        // With no loaded level (mc.level null) the check is false and the design screen opens,
        // because the choice reads the local world rather than anything in the payload.
        boolean erected = mc.level != null
                && mc.level.getBlockEntity(message.pos()) instanceof StructureBlockEntity;
        // Only the design screen takes the two paths from the payload; the product screen is built
        // from the position alone.
        mc.setScreen(erected
                ? new StructureProductScreen(message.pos())
                : new StructureBlockScreen(message.pos(), message.structuresPath(),
                        message.exportPath()));
    }

    /**
     * 登出世界：关掉已打开的结构块屏，并清空本端的结构相关缓存。
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a StructureBlockScreen is closed here, so an open StructureProductScreen passes
        // this check and stays up.
        if (mc.screen instanceof StructureBlockScreen) {
            mc.setScreen(null);
        }
        StructureScreenMemory.clear();
        // 实时视图随世界而生，不清会串到下一个世界
        StructureLiveViews.clear();
        // 预览网格不能遗留退出前那个世界的形态
        StructurePreviewMesh.clear();
    }

    private StructureScreens() {
    }
}
