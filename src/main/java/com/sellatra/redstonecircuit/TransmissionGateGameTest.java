/*
 * Game tests for the transmission gate as a world block. Its output is the strength of the main
 * input in front, but only when exactly one of the two side inputs is live; no side input or two
 * side inputs give 0. Each test places stone holding dust slots as inputs, calls `announce`, and
 * then reads the POWER and LIT properties and the directional `getSignal` answers.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.TransmissionGateBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The transmission gate, driven as a block off the plates the solver settles. */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class TransmissionGateGameTest {

  /**
   * Converts template-relative coordinates to the absolute position that the store and `announce`
   * take.
   */
  private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
    return helper.absolutePos(new BlockPos(x, y, z));
  }

  /**
   * Takes relative coordinates and places through the helper, unlike `at`, which is used for store
   * writes.
   */
  private static void setBlock(GameTestHelper helper, int x, int y, int z, BlockState state) {
    helper.setBlock(new BlockPos(x, y, z), state);
  }

  /**
   * Seeds a DUST slot in the inner redstone store. `injectedPower` is set only for power above
   * zero, and the store and network are marked dirty and neighbours notified after the write.
   */
  private static void placeDust(GameTestHelper helper, BlockPos pos, int power) {
    ServerLevel level = helper.getLevel();
    InnerRedstoneStore store = InnerRedstoneStore.get(level);
    Slot slot = new Slot(ComponentType.DUST);
    slot.power = power;
    if (power > 0) {
      slot.injectedPower = power;
    }
    store.getOrCreate(pos).setSlot(slot);
    store.markDirty();
    InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
    InnerRedstoneInteraction.notifyNeighbours(level, pos);
  }

  @GameTest(template = "empty")
  public void oneSideInputLetsTheMainStrengthThrough(GameTestHelper helper) {
    // Facing NORTH, the main input is at (2,1,1) with 7 and the east side has 15. The output must
    // be 7, the main strength, not the side's 15.
    BlockPos gate = at(helper, 2, 1, 2);
    setBlock(helper, 2, 1, 2, RCRegistry.TRANSMISSION_GATE.get().defaultBlockState()
        .setValue(TransmissionGateBlock.FACING, Direction.NORTH));
    setBlock(helper, 2, 1, 1, Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 2, 1, 1), 7); // main input
    setBlock(helper, 3, 1, 2, Blocks.STONE.defaultBlockState()); // east side
    placeDust(helper, at(helper, 3, 1, 2), 15);

    // The state is fetched after `announce` so POWER and LIT reflect the inputs just placed.
    TransmissionGateBlock.announce(helper.getLevel(), gate);
    BlockState state = helper.getLevel().getBlockState(gate);
    helper.assertTrue(
        state.getValue(TransmissionGateBlock.POWER) == 7,
        "one side input open: the main input's 7 comes out, but the block says "
            + state.getValue(TransmissionGateBlock.POWER));
    helper.assertTrue(state.getValue(TransmissionGateBlock.LIT),
        "and it is drawn lit");

    // Output orientation: it answers when asked from behind, not from in front or a side.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), gate, Direction.NORTH) == 7,
        "asked from behind (the main output), the gate answers 7");
    // A SOUTH-travelling query comes from the north, where the main input sits, and must get 0. A
    // side query must also get 0.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), gate, Direction.SOUTH) == 0,
        "asked from in front (its own main input), it answers nothing - a gate does not feed its own input");
    helper.assertTrue(
        state.getSignal(helper.getLevel(), gate, Direction.EAST) == 0,
        "and a side input hears nothing back either");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void noSideInputIsSilence(GameTestHelper helper) {
    // Only the main input is live at 15, yet the output must be 0 and unlit, because a gate
    // without a side input stays closed.
    BlockPos gate = at(helper, 2, 1, 2);
    setBlock(helper, 2, 1, 2, RCRegistry.TRANSMISSION_GATE.get().defaultBlockState()
        .setValue(TransmissionGateBlock.FACING, Direction.NORTH));
    setBlock(helper, 2, 1, 1, Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 2, 1, 1), 15); // main input

    TransmissionGateBlock.announce(helper.getLevel(), gate);
    BlockState state = helper.getLevel().getBlockState(gate);
    helper.assertTrue(
        state.getValue(TransmissionGateBlock.POWER) == 0,
        "no side input: nothing comes out, but the block says "
            + state.getValue(TransmissionGateBlock.POWER));
    helper.assertFalse(state.getValue(TransmissionGateBlock.LIT),
        "and it is not lit");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void twoSideInputsAreSilence(GameTestHelper helper) {
    // Both sides are live, and the west one is only 1. The output must still be 0, so any live
    // side input counts, whatever its strength.
    BlockPos gate = at(helper, 2, 1, 2);
    setBlock(helper, 2, 1, 2, RCRegistry.TRANSMISSION_GATE.get().defaultBlockState()
        .setValue(TransmissionGateBlock.FACING, Direction.NORTH));
    setBlock(helper, 2, 1, 1, Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 2, 1, 1), 15); // main input
    setBlock(helper, 3, 1, 2, Blocks.STONE.defaultBlockState()); // east side
    placeDust(helper, at(helper, 3, 1, 2), 15);
    setBlock(helper, 1, 1, 2, Blocks.STONE.defaultBlockState()); // west side
    placeDust(helper, at(helper, 1, 1, 2), 1);

    TransmissionGateBlock.announce(helper.getLevel(), gate);
    BlockState state = helper.getLevel().getBlockState(gate);
    helper.assertTrue(
        state.getValue(TransmissionGateBlock.POWER) == 0,
        "two side inputs (even a weak one): no output, but the block says "
            + state.getValue(TransmissionGateBlock.POWER));
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void theOutputIsAlwaysTheBackOfTheMainInput(GameTestHelper helper) {
    // Rotate: the gate now faces east, so the main input is on its east face, fed with a 5.
    // One side input to the north opens it, so the 5 comes out of the back.
    BlockPos gate = at(helper, 2, 1, 2);
    // Facing EAST, the main input is at (3,1,2) and the only side input is north at (2,1,1), so
    // the expected output is the main 5.
    setBlock(helper, 2, 1, 2, RCRegistry.TRANSMISSION_GATE.get().defaultBlockState()
        .setValue(TransmissionGateBlock.FACING, Direction.EAST));
    setBlock(helper, 3, 1, 2, Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 3, 1, 2), 5); // main input at the front (east)
    setBlock(helper, 2, 1, 1, Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 2, 1, 1), 15); // north side

    TransmissionGateBlock.announce(helper.getLevel(), gate);
    BlockState state = helper.getLevel().getBlockState(gate);
    helper.assertTrue(
        state.getValue(TransmissionGateBlock.POWER) == 5,
        "front = east, so the east face's 5 comes out; the block says "
            + state.getValue(TransmissionGateBlock.POWER));
    // And asked from its back (a reader to the west, the query travelling east) it answers.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), gate, Direction.EAST) == 5,
        "asked from behind (west of the block, travelling east), it answers 5");
    // A WEST-travelling query comes from the east, the main input's side, so it must get 0.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), gate, Direction.WEST) == 0,
        "and asked from the front it answers nothing");
    helper.succeed();
  }
}
