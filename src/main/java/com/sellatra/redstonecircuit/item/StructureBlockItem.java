/*
 * Places a structure product and, when the stack carries STRUCTURE_DATA, hands that data to the
 * placed StructureBlockEntity. On the server it then asks the product to repair its plot. The
 * vanilla block entity tag copy runs first. A pocket that cannot be given is logged and reported
 * to the placing player, but the placement itself stands.
 */
package com.sellatra.redstonecircuit.item;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Places a structure product, handing the placed block entity the {@link RCRegistry#STRUCTURE_DATA} the stack
 * carries.
 */
public class StructureBlockItem extends BlockItem {

    public StructureBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player,
                                                 ItemStack stack, BlockState state) {
        // The vanilla copy always runs; its result is returned when the stack has no structure
        // data or the block entity at pos is of another type.
        boolean handledByVanilla = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        StructureProductData data = stack.get(RCRegistry.STRUCTURE_DATA.get());
        if (data == null) return handledByVanilla;
        // setStructure comes before materialize, so the pocket is repaired for the structure this
        // stack carries.
        if (level.getBlockEntity(pos) instanceof StructureBlockEntity product) {
            product.setStructure(data);
            materialize(level, product, player);
            // True reports the block entity as updated even when materializing was refused.
            return true;
        }
        return handledByVanilla;
    }

    /**
     * Gives a freshly placed product its pocket on the server. A product that cannot be given one says so in the log
     * and, to the placing player, in chat.
     */
    private static void materialize(Level level, StructureBlockEntity product, @Nullable Player player) {
        // On the client nothing further happens.
        if (!(level instanceof ServerLevel server)) return;
        PocketMaterializer.Result result = product.repairPlot(server);
        // A successful materialization is silent.
        if (result.materialized()) return;
        RCConfig.LOGGER.warn("[redstonecircuit] structure {} could not be given a pocket: {}",
                product.structureId(), result.refusal());
        // Placements without a player, such as a null player, get only the log line.
        if (player != null) {
            // Passing false sends this to chat, where the refusal reason stays readable.
            player.displayClientMessage(
                    Component.literal("[redstonecircuit] this structure has no pocket: " + result.refusal()
                            + " (it asks again once a second)"), false);
        }
    }
}
