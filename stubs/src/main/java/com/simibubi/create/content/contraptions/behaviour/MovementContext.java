// Stand-in for Create's com.simibubi.create.content.contraptions.behaviour.MovementContext (plain replacement: only what redstonecircuit calls).
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** One riding block as its movement behaviour sees it. */
public class MovementContext {
    public Level world;
    public BlockState state;
    public BlockPos localPos;
    @Nullable
    public CompoundTag blockEntityData;
    public Contraption contraption;
    /** Where the block's centre is in the world now; null until the first tick. */
    @Nullable
    public Vec3 position;
    /** How far it moved over the last tick. */
    public Vec3 motion = Vec3.ZERO;

    public MovementContext(Level world, StructureTemplate.StructureBlockInfo info, Contraption contraption) {
        this.world = world;
        this.state = info.state();
        this.localPos = info.pos();
        this.blockEntityData = info.nbt();
        this.contraption = contraption;
    }
}
