// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK, DROP_ALL_ITEMS, DROP_ITEM, RELEASE_USE_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }
}
