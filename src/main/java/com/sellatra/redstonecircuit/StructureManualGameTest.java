package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.network.StructureManualTrigger;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The key panel's rules -- a press must be in reach, and every press ends by itself --
 * checked against the server side directly.
 * <p>
 * The receiver ({@link StructureManualTrigger#pressIn}) is called directly with a player id,
 * a player position, the targeted block and an entry index.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureManualGameTest {

    /**
     * 9 rather than 15, so the neighbouring dust at 8 shows one vanilla hop, and the cell's
     * reading can only come from the entry.
     */
    private static final int STRENGTH = 9;
    /**
     * One id shared by both tests, chosen once per class load.
     */
    private static final UUID PLAYER = UUID.randomUUID();

    private static BlockPos cell(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(1, 2, 1));
    }

    /** Stone below, the cell, a second dust along X, a lamp two along -- vanilla's propagation
     * has to carry the pulse to blocks that were never named. Built by hand, not minted. */
    private static void buildCircuit(ServerLevel level, BlockPos cell) {
        for (int x = -1; x <= 7; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 2; y++) {
                    level.setBlock(cell.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        for (int x = 0; x <= 1; x++) {
            level.setBlock(cell.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        }
        level.setBlock(cell, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        level.setBlock(cell.offset(1, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        level.setBlock(cell.offset(2, 0, 0), Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
    }

    /**
     * Fails the test and returns null on any problem; callers return at once on null.
     */
    private static StructureBlockEntity placeStructure(GameTestHelper helper, ServerLevel level, PocketSpace space,
            IoMode ioMode, BlockPos owner) {
        level.setBlock(owner, RCRegistry.STRUCTURE.get().defaultBlockState(), 3);
        if (!(level.getBlockEntity(owner) instanceof StructureBlockEntity product)) {
            helper.fail("the placed structure must have a block entity");
            return null;
        }
        // One manual entry, aimed at the plot's first cell.
        product.setStructure(UUID.randomUUID(), "manual test", new Vec3i(4, 4, 4), ioMode, 0, Map.of(),
            List.of(new ActivationTable.ManualEntry("key.keyboard.g", BlockPos.ZERO, STRENGTH, "push")), null);
        PocketSpace.Plotted claimed = space.claim(4, false, level.dimension(), owner);
        // A refused claim fails the test with the budget's own reason.
        if (!claimed.allowed()) {
            helper.fail("the budget refused a 4-cubed plot: " + claimed.refusal());
            return null;
        }
        // pushInjection and release find the plot through this index.
        product.setPlotIndex(claimed.plot().index());
        return product;
    }

    private static int dustPower(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.REDSTONE_WIRE) ? state.getValue(RedStoneWireBlock.POWER) : -1;
    }

    /**
     * Checks the block first, so a missing lamp reads as dark rather than failing in getValue.
     */
    private static boolean lampLit(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.REDSTONE_LAMP) && state.getValue(BlockStateProperties.LIT);
    }

    /**
     * A press is a pulse, and a pulse ends: the press powers the plot, and once the pulse has
     * expired the power comes back down.
     */
    @GameTest(template = "empty")
    public void aKeyPressPushesThePlotAndThenEndsByItself(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        // Starts with no remembered presses, so presses by the shared PLAYER id from the other
        // test cannot change the cooldown result.
        StructureManualTrigger.forgetAll();
        StructureBlockEntity product = placeStructure(helper, level, space, IoMode.MANUAL, helper.absolutePos(new BlockPos(1, 4, 1)));
        if (product == null) {
            return;
        }
        // The manual entry aims at BlockPos.ZERO, which is this origin, so the first dust is the
        // pressed cell.
        BlockPos plotOrigin = PocketSpace.originOf(product.plotIndex());
        buildCircuit(level, plotOrigin);

        helper.startSequence()
            .thenExecute(() -> {
                helper.assertTrue(level.getSignal(plotOrigin, Direction.EAST) == 0, "nothing is pressed, so nothing is pushed");
                helper.assertFalse(lampLit(level, plotOrigin.offset(2, 0, 0)), "and the lamp is dark");
            })
            .thenExecute(() -> {
                // The player stands at the block's centre, distance 0, and presses entry 0, the
                // panel's only entry.
                StructureManualTrigger.Result result = StructureManualTrigger.pressIn(level, level, PLAYER,
                    Vec3.atCenterOf(product.getBlockPos()), product.getBlockPos(), 0);
                helper.assertTrue(result.accepted(), "a press from right next to the block must be accepted, was refused: " + result.refusal());
                // Asked from the side that is not a wire, the cell answers the entry's strength.
                helper.assertTrue(level.getSignal(plotOrigin, Direction.EAST) == STRENGTH,
                    "the entry's strength must be pushed into the plot, got " + level.getSignal(plotOrigin, Direction.EAST));
                helper.assertTrue(dustPower(level, plotOrigin) == STRENGTH,
                    "and the cell's own dust reads the entry's strength, got " + dustPower(level, plotOrigin));
                helper.assertTrue(dustPower(level, plotOrigin.offset(1, 0, 0)) == STRENGTH - 1,
                    "with the dust beside it one hop down, got " + dustPower(level, plotOrigin.offset(1, 0, 0)));
                helper.assertTrue(lampLit(level, plotOrigin.offset(2, 0, 0)), "the entry's cell is the first dust, so the lamp two cells along lights");
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // Expire the pulse at a time past its length instead of waiting for it.
                long after = level.getGameTime() + RCConfig.structureManualPulseTicks() + 1L;
                // after lies one tick past the pulse length. With a 10-tick pulse, now + 11 is
                // past any pulse started up to now. expire must report that something ended.
                helper.assertTrue(product.pulses().expire(after), "a pulse that has run out must be noticed, or the power would never come down");
                // Push the expired state into the plot right away.
                product.pushInjection(level);
                // Checked in the same step as pushInjection, with no idle, so the expired state
                // must reach the plot at once.
                helper.assertTrue(level.getSignal(plotOrigin, Direction.EAST) == 0, "the pulse must end by itself, still pushing " + level.getSignal(plotOrigin, Direction.EAST));
                helper.assertTrue(dustPower(level, plotOrigin) == 0,
                    "and the cell's own dust must be shed too - the injection pinned it, so the end of the injection has to reach the cell itself, got " + dustPower(level, plotOrigin));
                helper.assertTrue(dustPower(level, plotOrigin.offset(1, 0, 0)) == 0, "and the dust must decay, got " + dustPower(level, plotOrigin.offset(1, 0, 0)));
            })
            .thenWaitUntil(() -> helper.assertFalse(lampLit(level, plotOrigin.offset(2, 0, 0)), "and the lamp goes out"))
            .thenExecute(() -> space.release(product.plotIndex()))
            .thenSucceed();
    }

    /**
     * The negative controls, together: a press from out of reach, a press naming an entry which
     * does not exist, a press aimed at a block whose plot answers faces instead, and a second
     * press that hits the cooldown.
     */
    @GameTest(template = "empty")
    public void theRulesRefuseWhatTheyShouldRefuse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        PocketSpace space = PocketSpace.of(level);
        StructureManualTrigger.forgetAll();
        StructureBlockEntity product = placeStructure(helper, level, space, IoMode.MANUAL, helper.absolutePos(new BlockPos(1, 4, 1)));
        if (product == null) {
            return;
        }
        // A second structure that answers activation faces, not keys.
        StructureBlockEntity faceMode = placeStructure(helper, level, space, IoMode.ACTIVATION_FACES, helper.absolutePos(new BlockPos(4, 4, 1)));
        // A separate owner with its own claimed plot, so the mode refusal cannot come from the
        // first structure.
        if (faceMode == null) {
            return;
        }
        BlockPos pos = product.getBlockPos();
        helper.startSequence()
            .thenExecute(() -> {
                // The player is 100 blocks east along X, the same height and row as the block.
                StructureManualTrigger.Result far = StructureManualTrigger.pressIn(level, level, PLAYER,
                    Vec3.atCenterOf(pos).add(100.0, 0.0, 0.0), pos, 0);
                helper.assertFalse(far.accepted(), "a press from 100 blocks away must be refused");
                // The refusal is used as the failure message, so a refusal for the wrong reason
                // shows what it was.
                helper.assertTrue(far.refusal().contains("away"), far.refusal());

                StructureManualTrigger.Result nameless = StructureManualTrigger.pressIn(level, level, PLAYER,
                    Vec3.atCenterOf(pos), pos, 7);
                helper.assertFalse(nameless.accepted(), "entry 7 of a one-entry panel must be refused");
                helper.assertTrue(nameless.refusal().contains("no manual entry"), nameless.refusal());

                // A fresh id, so neither PLAYER's cooldown nor its earlier presses decide this
                // refusal; only the mode can.
                StructureManualTrigger.Result wrongMode = StructureManualTrigger.pressIn(level, level, UUID.randomUUID(),
                    Vec3.atCenterOf(faceMode.getBlockPos()), faceMode.getBlockPos(), 0);
                helper.assertFalse(wrongMode.accepted(), "a structure in activation-face mode must not answer a key");
                helper.assertTrue(wrongMode.refusal().contains("activation-face"), wrongMode.refusal());

                // A valid press is accepted; an immediate second one must hit the cooldown.
                StructureManualTrigger.Result good = StructureManualTrigger.pressIn(level, level, PLAYER,
                    Vec3.atCenterOf(pos), pos, 0);
                helper.assertTrue(good.accepted(), "a good press after four refusals: " + good.refusal());
                // Same player, same block, same entry, same tick as the accepted press just
                // before.
                StructureManualTrigger.Result again = StructureManualTrigger.pressIn(level, level, PLAYER,
                    Vec3.atCenterOf(pos), pos, 0);
                helper.assertFalse(again.accepted(), "a second press in the same tick must hit the cooldown");
                helper.assertTrue(again.refusal().contains("cooldown"), again.refusal());
            })
            .thenExecute(() -> {
                // Both structures claimed a plot above, so both plots are released.
                space.release(product.plotIndex());
                space.release(faceMode.plotIndex());
            })
            .thenSucceed();
    }
}
