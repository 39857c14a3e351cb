// Stand-in for Create's com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity (plain replacement: prints a schematic block by block).
package com.simibubi.create.content.schematics.cannon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.simibubi.create.content.schematics.SchematicPrinter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * While RUNNING, each tick launches the next block the world does not hold yet; launched blocks fly a few ticks and
 * land through BlockHelper. When the printer runs out of blocks the cannon has finished printing (blocks may still be
 * in flight then).
 */
public class SchematicannonBlockEntity extends BlockEntity {
    public enum State {
        STOPPED, PAUSED, RUNNING
    }

    public State state = State.STOPPED;
    public SchematicPrinter printer = new SchematicPrinter();
    public List<LaunchedItem> flyingBlocks = new LinkedList<>();
    public String statusMsg = "idle";

    public SchematicannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /** Loads the schematic of {@code blueprint} and starts printing it. */
    public void initializePrinter(ItemStack blueprint) {
        printer.loadSchematic(blueprint, getLevel());
        state = printer.isLoaded() ? State.RUNNING : State.STOPPED;
        statusMsg = printer.isLoaded() ? "running" : "schematicInvalid";
    }

    public void tick() {
        if (getLevel() == null || getLevel().isClientSide) {
            return;
        }
        if (state == State.RUNNING) {
            tickPrinter();
        }
        tickFlyingBlocks();
    }

    protected void tickPrinter() {
        if (!printer.isLoaded()) {
            state = State.STOPPED;
            return;
        }
        do {
            if (!printer.advanceCurrentPos()) {
                finishedPrinting();
                return;
            }
        } while (!printer.shouldPlaceCurrent(getLevel()));
        printer.handleCurrentTarget((target, blockState, data) -> {
            double distance = Math.sqrt(getBlockPos().distSqr(target));
            flyingBlocks.add(new LaunchedItem(target, blockState, data, Math.max(2, (int) (distance / 4) + 1)));
        });
    }

    protected void finishedPrinting() {
        state = State.STOPPED;
        statusMsg = "finished";
        printer.resetSchematic();
    }

    protected void tickFlyingBlocks() {
        Iterator<LaunchedItem> it = flyingBlocks.iterator();
        while (it.hasNext()) {
            if (it.next().update(getLevel())) {
                it.remove();
            }
        }
    }
}
