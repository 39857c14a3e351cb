/*
 * A controller block whose block entity holds one pending structure. On the server, using the
 * block with an empty hand sends the player a packet to open the management screen. That packet
 * carries the structure store's structures and exports directory paths. Using it with an item that
 * carries structure data fills the controller's pending slot when the slot is empty. One item is
 * consumed unless the player is a server player with infinite materials. The hover text adds a
 * summary line and two detail lines.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.RcTooltips;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Redstone structure controller.
 *
 * <p>Right-clicking with an empty hand opens the management screen; right-clicking with a structure item loads that
 * structure into the controller's pending slot.</p>
 */
public class RedstoneStructureBlock extends BaseEntityBlock {

    public RedstoneStructureBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Builds a new codec on each call, using the constructor that takes only the block
        // properties.
        return simpleCodec(RedstoneStructureBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed controller gets its own block entity, which holds the pending structure that
        // useItemOn reads and fills.
        return new RedstoneStructureBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            // The store is resolved from the server with the configured payload limits. Only its
            // two directory paths leave the server, as strings, so the screen can show where
            // structures are read from and exported to.
            StructureWorldStore store =
                    StructureWorldStore.of(serverLevel.getServer(), RCConfig.structurePayloadLimits());
            PacketDistributor.sendToPlayer(
                    serverPlayer,
                    new RCNetwork.OpenStructureScreenPayload(
                            pos,
                            store.structuresDirectory().toString(),
                            store.exportsDirectory().toString()
                    )
            );
            return InteractionResult.sidedSuccess(true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Items with no structure data give no result here, so default block interaction runs and
        // the empty-hand path can open the screen.
        StructureProductData data = RCRegistry.structureOf(stack);
        if (data == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity controller) {
            // The client only reports success; loading the structure happens on the server.
            if (level.isClientSide) {
                return ItemInteractionResult.sidedSuccess(true);
            }
            // The controller has a single pending slot. A second structure is refused with a
            // message naming the one already loaded, and the held stack is left untouched.
            if (controller.pending() != null) {
                player.displayClientMessage(Component.translatable(
                        "message.redstonecircuit.structure.slot.full", controller.pending().name()), true);
                return ItemInteractionResult.sidedSuccess(false);
            }
            controller.setPending(data);
            // The item is consumed unless the player is a server player with infinite materials.
            // In that case the stack is kept.
            if (!(player instanceof ServerPlayer serverPlayer) || !serverPlayer.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            player.displayClientMessage(Component.translatable(
                    "message.redstonecircuit.structure.slot.loaded", data.name()), true);
            return ItemInteractionResult.sidedSuccess(false);
        }
        // Reached when the block entity is missing or is not a controller. Interaction then falls
        // back to default handling.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Passes the tooltip flag along with the summary key and the two detail keys to
        // RcTooltips.
        RcTooltips.append(tooltip, flag,
                "block.redstonecircuit.redstone_structure_block.tip",
                RcTooltips.detail(
                        "block.redstonecircuit.redstone_structure_block.tip.detail"),
                RcTooltips.detail(
                        "block.redstonecircuit.redstone_structure_block.tip.hold"));
    }
}
