// Stand-in for Create's com.simibubi.create.api.contraption.ContraptionMovementSetting (plain replacement).
package com.simibubi.create.api.contraption;

import java.util.function.Supplier;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Whether a contraption may take a block along. */
public enum ContraptionMovementSetting {
    MOVABLE, NO_PICKUP, UNMOVABLE;

    public static final SimpleRegistry<Block, Supplier<ContraptionMovementSetting>> REGISTRY = SimpleRegistry.create();

    /** The setting registered for a block, or null when none is. */
    @Nullable
    public static ContraptionMovementSetting get(Block block) {
        Supplier<ContraptionMovementSetting> supplier = REGISTRY.get(block);
        return supplier == null ? null : supplier.get();
    }
}
