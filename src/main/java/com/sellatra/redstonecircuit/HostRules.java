package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.StructureBlock;
import com.sellatra.redstonecircuit.data.ComponentType;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Which blocks may hold a component, and which item each component type is.
 *
 * <p>A host is a full, opaque cube that nothing else already owns: not a workstation on the deny
 * list, and not this mod's structure block or logic integrator.
 */
public final class HostRules {

    /** Full opaque cubes kept solid by design. */
    private static final Set<Block> DENIED = Set.of(Blocks.CRAFTING_TABLE);

    private HostRules() {
    }

    /** The rule on a state alone, as it stands anywhere. */
    public static boolean isValidHost(BlockState state) {
        return isValidHost(state, EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** The rule on the block standing at {@code pos}. */
    public static boolean isValidHost(BlockGetter level, BlockPos pos) {
        return isValidHost(level.getBlockState(pos), level, pos);
    }

    private static boolean isValidHost(BlockState state, BlockGetter level, BlockPos pos) {
        if (state == null || state.isAir()) return false;
        Block block = state.getBlock();
        // A product or a gate already owns its six faces.
        if (block instanceof StructureBlock || block instanceof LogicIntegratorBlock) return false;
        if (DENIED.contains(block)) return false;
        // Glass and the like: a component inside would be seen through.
        if (!state.canOcclude()) return false;
        return state.isCollisionShapeFullBlock(level, pos);
    }

    /** The item a component turns back into when it is taken out. */
    public static ItemStack itemFor(ComponentType type) {
        return new ItemStack(itemOf(type));
    }

    /** The component type an item inserts, or null when it is none. */
    @Nullable
    public static ComponentType componentFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        for (ComponentType type : ComponentType.values()) {
            if (stack.is(itemOf(type))) return type;
        }
        return null;
    }

    private static Item itemOf(ComponentType type) {
        return switch (type) {
            case DUST -> Items.REDSTONE;
            case SUPERCONDUCTOR -> RCRegistry.SUPERCONDUCTING_REDSTONE.get();
            case REPEATER -> Items.REPEATER;
            case RETAINING_REPEATER -> RCRegistry.RETAINING_REPEATER_ITEM.get();
            case DOUBLE_REPEATER -> RCRegistry.DOUBLE_REPEATER_ITEM.get();
            case DOUBLE_RETAINING_REPEATER -> RCRegistry.DOUBLE_RETAINING_REPEATER_ITEM.get();
            case COMPARATOR -> Items.COMPARATOR;
            case TORCH -> Items.REDSTONE_TORCH;
            case LEVER -> Items.LEVER;
            case BUTTON -> Items.STONE_BUTTON;
            case PRESSURE_PLATE -> Items.LIGHT_WEIGHTED_PRESSURE_PLATE;
            case CONTROLLER -> RCRegistry.CONTROLLER_ITEM.get();
            case TRANSFORMER -> RCRegistry.TRANSFORMER_ITEM.get();
            case CLOCK -> RCRegistry.CLOCK_ITEM.get();
            case EXTENDER -> RCRegistry.EXTENDER_ITEM.get();
            case SYNC_TORCH -> RCRegistry.SYNC_TORCH_ITEM.get();
            case TRIGGER -> RCRegistry.TRIGGER_ITEM.get();
        };
    }
}
