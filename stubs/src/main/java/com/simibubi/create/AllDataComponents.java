// Stand-in for Create's com.simibubi.create.AllDataComponents (plain replacement: the schematic item's components).
package com.simibubi.create;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public final class AllDataComponents {
    /** The schematic's file name (.nbt). */
    public static final DataComponentType<String> SCHEMATIC_FILE = DataComponentType.<String>builder().build();
    /** The player whose upload folder holds the file. */
    public static final DataComponentType<String> SCHEMATIC_OWNER = DataComponentType.<String>builder().build();
    /** Where the schematic's origin is placed in the world. */
    public static final DataComponentType<BlockPos> SCHEMATIC_ANCHOR = DataComponentType.<BlockPos>builder().build();
    public static final DataComponentType<Rotation> SCHEMATIC_ROTATION = DataComponentType.<Rotation>builder().build();
    public static final DataComponentType<Mirror> SCHEMATIC_MIRROR = DataComponentType.<Mirror>builder().build();

    private AllDataComponents() {
    }
}
