// Stand-in for Create's com.simibubi.create.content.schematics.packet.SchematicPlacePacket (plain replacement: the creative instant print).
package com.simibubi.create.content.schematics.packet;

import com.simibubi.create.content.schematics.SchematicPrinter;
import com.simibubi.create.foundation.utility.BlockHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A creative player's request to place the whole schematic of {@code stack} at once. */
public record SchematicPlacePacket(ItemStack stack) {

    public void handle(ServerPlayer player) {
        if (player == null || !player.isCreative()) {
            return;
        }
        Level world = player.level();
        SchematicPrinter printer = new SchematicPrinter();
        printer.loadSchematic(stack, world);
        if (!printer.isLoaded()) {
            return;
        }
        while (printer.advanceCurrentPos()) {
            if (!printer.shouldPlaceCurrent(world)) {
                continue;
            }
            // Only blocks are placed here; Create's handler also spawns the schematic's entities.
            printer.handleCurrentTarget((target, state, data) ->
                    BlockHelper.placeSchematicBlock(world, state, target, ItemStack.EMPTY, data));
        }
    }
}
