/*
 * A placed circuit box whose light level comes from its LIGHT state value and whose redstone
 * output on each side is read from StructureBlockEntity.outputTowards. A right-click sends a
 * payload that opens the structure screen, unless the entity is in an IO mode other than MANUAL.
 * The entity ticks only on the server. All three removal hooks go through releasePlot, which hands
 * the pocket plot back only when a player breaks the block. For other removals it either marks the
 * plot travelling or lets it go with a moving structure.
 */
package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** 红石结构盒方块：按 LIGHT 属性发光，向相邻格输出信号。 */
public class StructureBlock extends BaseEntityBlock {
    // 发光等级，0 = 不发光。
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    public StructureBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIGHT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT);
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Light comes from the block state, so changing brightness needs a LIGHT state change, not
        // just entity data.
        return state.getValue(LIGHT);
    }

    // --- 按方块实体的输出把信号供给相邻格 ---
    @Override
    protected boolean isSignalSource(BlockState state) {
        // Always reporting a source makes neighbours query getSignal on every side, even when the
        // entity outputs 0.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // side 由查询格指向本方块；取反得到本方块朝查询格的面。
        return StructureBlockEntity.outputTowards(level, pos, side.getOpposite());
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Returns the same value as getSignal, so every output is also strong power and powers
        // through the neighbouring block.
        return StructureBlockEntity.outputTowards(level, pos, side.getOpposite());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(StructureBlock::new);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StructureBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // 非手动 IO 模式的结构不打开界面。
        if (level.getBlockEntity(pos) instanceof StructureBlockEntity be
                && be.ioMode() != IoMode.MANUAL) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            // Only the server sends the payload, which carries the position and the store's
            // structures and exports directories as strings; the client just returns success.
            var store = StructureWorldStore.of(serverLevel.getServer(), RCConfig.structurePayloadLimits());
            PacketDistributor.sendToPlayer(serverPlayer, new RCNetwork.OpenStructureScreenPayload(
                    pos, store.structuresDirectory().toString(), store.exportsDirectory().toString()));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returns null on the client, so serverTick never runs there; createTickerHelper also
        // returns null when type is not the structure entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, RCRegistry.STRUCTURE_BLOCK_ENTITY.get(),
                (lvl, pos, st, be) -> StructureBlockEntity.serverTick(lvl, pos, st, be));
    }

    // 玩家破坏：掉落产物（若仍在）并交还槽位。
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
                              @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Drops the product only when the entity does not report it missing. If playerWillDestroy
        // already ran, the plot index is -1 and releasePlot returns at once.
        if (level instanceof ServerLevel serverLevel && blockEntity instanceof StructureBlockEntity be) {
            if (!be.isMissing()) {
                Block.popResource(level, pos, RCRegistry.structureStack(be.asProduct()));
            }
            releasePlot(serverLevel, be, true);
        }
    }

    // 玩家即将破坏（含创造模式）：在方块移除前交还槽位。
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs while the entity is still reachable through getBlockEntity. Setting the index to -1
        // here makes the later onRemove call return early, so the break is never treated as a
        // non-player removal.
        if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof StructureBlockEntity be) {
            releasePlot(serverLevel, be, true);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    // 方块被替换为其它方块时按非玩家移除处理槽位。
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check skips state-only changes, such as a new LIGHT value, which keep the same
        // block and must leave the plot alone.
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof StructureBlockEntity be) {
            releasePlot(serverLevel, be, false);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** 玩家破坏时交还槽位；其它移除方式保留槽位。 */
    private static void releasePlot(ServerLevel level, StructureBlockEntity be, boolean byPlayer) {
        // A negative index means no plot is held, which also stops any call made after a release.
        int plot = be.plotIndex();
        if (plot < 0) {
            return;
        }
        BlockPos at = be.getBlockPos();
        if (!byPlayer) {
            // Travelling is stamped only when the plot is at home and the position is not carried.
            // marked is false if the pocket level is null or noteTravelling returns false, and the
            // plot stays reserved either way.
            if (!PocketSpace.awayFromHome(level, plot)
                    && !CarrierStore.isCarried(level, at)) {
                // 非玩家移除且未被搬运：在口袋维度记下"在途"，槽位等待方块重新出现。
                ServerLevel pocket = PocketDimension.of(level.getServer());
                boolean marked = pocket != null
                        && PocketSpace.of(pocket).noteTravelling(level.dimension(), at, level.getGameTime());
                RCConfig.LOGGER.info("[redstonecircuit] pocket: the structure at {} was removed by something that is not a player, so plot {} waits for the block to turn up ({})",
                        at.toShortString(), plot, marked ? "stamped travelling" : "no record left to stamp");
                return;
            }
            // 被移动的结构带走：槽位随之迁移，不交还。
            RCConfig.LOGGER.info("[redstonecircuit] pocket: the structure at {} was taken out of the world by a moving structure, so plot {} travels with it instead of being given back", at.toShortString(), plot);
            return;
        }
        // The index is cleared before PocketMaterializer.release, so any later call for this
        // entity stops at the plot < 0 check.
        be.setPlotIndex(-1);
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] pocket: the player broke the structure at {}, so plot {} is given back", at.toShortString(), plot);
        }
        PocketMaterializer.release(level, plot);
    }
}
