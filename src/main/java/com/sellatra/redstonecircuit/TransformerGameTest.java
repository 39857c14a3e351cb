/*
 * Game tests for the transformer, which outputs its screen setting while its front input is live
 * and 0 while it is dead, whatever the input's strength. Inputs come from a stone block holding a
 * dust slot in the inner redstone store. A world plate is read after `announce`. A component
 * stored inside a host block is read after an explicit `InnerRedstoneNetwork.recompute`. Later
 * tests write settings the way the screen does and check that out-of-range writes are refused.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RcPlateBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the transformer, as a plate in the world and inside a host block. */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class TransformerGameTest {

  /**
   * Converts template-relative coordinates to an absolute level position, which the store and the
   * static block methods take; `helper.setBlock` takes the relative form instead.
   */
  private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
    return helper.absolutePos(new BlockPos(x, y, z));
  }

  /**
   * Stores a DUST slot at an absolute position. `injectedPower` is set only when power is above
   * zero, so a dead dust keeps whatever the new Slot starts with. After the slot is written, the
   * store and the network around it are marked dirty and the neighbours are notified, so adjacent
   * devices re-read this input.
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

  /** A transformer at (2,1,2) with the given facing and screen value. */
  private static BlockPos placeTransformer(GameTestHelper helper, Direction facing, int setting) {
    // Uses the relative position for placement but returns the absolute one, which `announce` and
    // `answerAt` need.
    helper.setBlock(
        new BlockPos(2, 1, 2),
        RCRegistry.TRANSFORMER.get()
            .defaultBlockState()
            .setValue(TransformerBlock.FACING, facing)
            .setValue(TransformerBlock.SETTING, setting));
    return at(helper, 2, 1, 2);
  }

  /**
   * For a NORTH-facing plate at (2,1,2) the front is (2,1,1). Stone goes in with flag 3 (update
   * neighbours and send to clients) before the dust slot is stored in it.
   */
  private static void feedFront(GameTestHelper helper, int power) {
    ServerLevel level = helper.getLevel();
    BlockPos front = at(helper, 2, 1, 1);
    level.setBlock(front, Blocks.STONE.defaultBlockState(), 3);
    placeDust(helper, front, power);
  }

  @GameTest(template = "empty")
  public void theSettingIgnoresTheInputsSize(GameTestHelper helper) {
    // Setting 7 and input 3 is expected to give 7, not 3 and not the smaller of the two.
    BlockPos plate = placeTransformer(helper, Direction.NORTH, 7);
    feedFront(helper, 3);
    // Announcing after the input is fed refreshes the stored state, so the state read next carries
    // the current LIT value.
    TransformerBlock.announce(helper.getLevel(), plate);

    var state = helper.getLevel().getBlockState(plate);
    // The state is read once after `announce`, and `answerAt` is checked against it.
    helper.assertTrue(
        TransformerBlock.answerAt(helper.getLevel(), plate, state) == 7,
        "输入 3、设定 7：要输出 7，但方块说 "
            + TransformerBlock.answerAt(helper.getLevel(), plate, state));
    helper.assertTrue((boolean) state.getValue(TransformerBlock.LIT), "and the display is lit while it answers");

    // Output orientation: it answers when asked from behind, not from in front or a side.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), plate, Direction.NORTH) == 7,
        "asked from behind (the 背面), the plate answers 7");
    // With the plate facing NORTH, a query travelling SOUTH comes from the north side, where the
    // input dust sits, so it must get 0.
    helper.assertTrue(
        state.getSignal(helper.getLevel(), plate, Direction.SOUTH) == 0,
        "asked from in front (its own input), it answers nothing - a device does not feed its own input");
    helper.assertTrue(
        state.getSignal(helper.getLevel(), plate, Direction.EAST) == 0,
        "and a side hears nothing back either");
    helper.succeed();
  }

  /**
   * Setting 15 with a dead input must give 0, so only liveness gates the output.
   */
  @GameTest(template = "empty")
  public void nothingAtTheFrontIsNothingAtTheBack(GameTestHelper helper) {
    BlockPos plate = placeTransformer(helper, Direction.NORTH, 15);
    feedFront(helper, 0);
    TransformerBlock.announce(helper.getLevel(), plate);

    var state = helper.getLevel().getBlockState(plate);
    helper.assertTrue(
        TransformerBlock.answerAt(helper.getLevel(), plate, state) == 0,
        "没有输入就必须输出 0，哪怕设定是 15");
    helper.assertFalse((boolean) state.getValue(TransformerBlock.LIT), "and the display is not lit");

    // And it tracks: give the input a 1 and the answer is the setting.
    feedFront(helper, 1);
    // A second announce is needed after the new input, and the state is re-read in place because
    // the earlier `state` variable predates the change.
    TransformerBlock.announce(helper.getLevel(), plate);
    helper.assertTrue(
        TransformerBlock.answerAt(helper.getLevel(), plate, helper.getLevel().getBlockState(plate)) == 15,
        "输入 1（最弱的活信号）就要输出设定值 15");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void theScreensWriteMovesTheAnswer(GameTestHelper helper) {
    // Setting 15 with a live input of 5, then write new settings as the screen does.
    BlockPos plate = placeTransformer(helper, Direction.NORTH, 15);
    feedFront(helper, 5);
    TransformerBlock.announce(helper.getLevel(), plate);

    // `applySettings` reports whether the write was accepted; here 4 is within range.
    helper.assertTrue(
        TransformerBlock.applySettings(helper.getLevel(), plate, 4),
        "界面的写入必须落到方块状态上");
    helper.assertTrue(
        helper.getLevel().getBlockState(plate).getValue(TransformerBlock.SETTING) == 4,
        "设定值要照着写进去");
    // No announce runs between the write and this read, so `answerAt` must reflect the new SETTING
    // directly.
    helper.assertTrue(
        TransformerBlock.answerAt(helper.getLevel(), plate, helper.getLevel().getBlockState(plate)) == 4,
        "and the answer follows it without a second poke");
    // A write of 0 must be refused with false. The next write, of 1, checks the lower bound on the
    // accepting side.
    helper.assertFalse(
        TransformerBlock.applySettings(helper.getLevel(), plate, 0),
        "0 不是一个输出强度：越界的写入必须被拒绝，而不是夹成 1 之后悄悄改掉玩家的设定");
    helper.assertTrue(
        TransformerBlock.applySettings(helper.getLevel(), plate, 1),
        "而下界 1 是合法的");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void thePlateIsAnEighthOfABlockAndNeverAHost(GameTestHelper helper) {
    // The plate is 1/8 of a block high and usable as placed.
    var fresh = RCRegistry.TRANSFORMER.get().defaultBlockState();
    // A freshly created state defaults to setting 15 and unlit.
    helper.assertTrue(
        fresh.getValue(TransformerBlock.SETTING) == 15,
        "放下就能用的默认值：输出 15（任何真信号都按满强度输出）");
    helper.assertFalse((boolean) fresh.getValue(TransformerBlock.LIT), "and a fresh plate is not lit");

    BlockPos pos = at(helper, 2, 1, 2);
    helper.setBlock(new BlockPos(2, 1, 2), fresh);
    var placed = helper.getLevel().getBlockState(pos);

    // `max(Y)` is in block units, so a plate 1/8 high gives 0.125; the 1e-6 tolerance covers
    // double rounding.
    double top = placed.getShape(helper.getLevel(), pos).max(Direction.Axis.Y);
    helper.assertTrue(
        Math.abs(top - 0.125) < 1e-6, "薄板高 1/8 格（0.125），量到的是 " + top);
    helper.assertFalse(
        placed.isCollisionShapeFullBlock(helper.getLevel(), pos),
        "and it is not a full cube, which is what the host rule reads");
    // `HostRules.isValidHost` must reject the placed plate, so a redstone component cannot be
    // stored inside it.
    helper.assertFalse(
        HostRules.isValidHost(placed),
        "所以红石元件塞不进它里面 - 它自己六面已有归属");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public void theTransformerAlsoWorksInsideAHostBlock(GameTestHelper helper) {
    // Host variant: a stone block at (2,1,2) holds a TRANSFORMER slot facing EAST with setting 9,
    // fed by a dust of 2 to its east.
    ServerLevel level = helper.getLevel();
    BlockPos host = at(helper, 2, 1, 2);
    helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
    Slot slot = new Slot(ComponentType.TRANSFORMER);
    slot.facing = Direction.EAST;
    slot.transformer = 9;

    InnerRedstoneStore store = InnerRedstoneStore.get(level);
    store.getOrCreate(host).setSlot(slot);
    store.markDirty();

    // A dust to the east (its front), driving the input.
    helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
    placeDust(helper, at(helper, 3, 1, 2), 2);

    // The slot is written straight into the store, so the test marks, notifies and then calls
    // `recompute` itself to settle the network before reading.
    InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
    InnerRedstoneInteraction.notifyNeighbours(level, host);
    InnerRedstoneNetwork.recompute(level, store, host);

    Slot after = InnerRedstoneStore.get(level).slotAt(host);
    // Input 2 with setting 9 must give power 9. `emitsToward` must be true toward WEST, the back,
    // and false toward EAST, the front.
    helper.assertTrue(
        after != null && after.power == 9,
        "输入 2、设定 9 ⇒ 输出 9，实际是 " + (after == null ? "没有元件" : after.power));
    helper.assertTrue(
        after != null && PowerSolver.emitsToward(after, Direction.WEST),
        "答案从 背面（西）出去");
    helper.assertTrue(
        after != null && !PowerSolver.emitsToward(after, Direction.EAST),
        "不往正面回灌 - 它是单向的，和世界里的薄板一样");

    // And the host block answers for it.
    helper.assertTrue(
        level.getSignal(host, Direction.EAST) == 9,
        "宿主方块替它回答西边（问句 travelled east）：9，实际 " + level.getSignal(host, Direction.EAST));
    // `getSignal(host, EAST)` is a query from the west side, where the output leaves, so it must
    // be 9. The WEST query comes from the front and must be 0. `hostReading` must then report the
    // solver's input of 2.
    helper.assertTrue(
        level.getSignal(host, Direction.WEST) == 0,
        "而正面那一边听不到自己的答案");

    // The screen reads the INPUT through the host read too.
    helper.assertTrue(
        RcPlateBlock.hostReading(level, host, after) == 2,
        "界面上的「输入」必须是求解器读到的那一个（2），实际 "
            + RcPlateBlock.hostReading(level, host, after));

    // Break the input: the display follows the wire, through the host.
    placeDust(helper, at(helper, 3, 1, 2), 0);
    // Overwriting the east dust with power 0 and recomputing must drop both the output and the
    // input reading to 0. The slot is fetched again from the store for each check.
    InnerRedstoneNetwork.recompute(level, store, host);
    helper.assertTrue(
        store.slotAt(host).power == 0,
        "输入没了 ⇒ 输出 0，实际 " + store.slotAt(host).power);
    helper.assertTrue(
        RcPlateBlock.hostReading(level, host, store.slotAt(host)) == 0,
        "读数也要跟着回到 0");
    helper.succeed();
  }

  /**
   * `applyHostSettings` writes into the stored slot. Here it changes a slot whose transformer
   * value was never set to 6, refuses 16, and leaves the 6 in place.
   */
  @GameTest(template = "empty")
  public void theHostScreensWriteReachesTheStoredComponent(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos host = at(helper, 2, 1, 2);
    helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

    InnerRedstoneStore store = InnerRedstoneStore.get(level);
    Slot slot = new Slot(ComponentType.TRANSFORMER);
    slot.facing = Direction.EAST;
    store.getOrCreate(host).setSlot(slot);
    store.markDirty();

    // The write the screen makes for a component inside a host block.
    helper.assertTrue(
        TransformerBlock.applyHostSettings(level, host, store.slotAt(host), 6),
        "界面的写入必须落到方块里那个元件上");
    helper.assertTrue(
        store.slotAt(host) != null && store.slotAt(host).transformer == 6,
        "设定值要照着写进去，实际 "
            + (store.slotAt(host) == null ? "没有元件" : store.slotAt(host).transformer));
    helper.assertFalse(
        TransformerBlock.applyHostSettings(level, host, store.slotAt(host), 16),
        "越界的写入要被拒绝，元件必须原地不动");
    helper.assertTrue(
        store.slotAt(host).transformer == 6, "and it did not move");

    // Feed it and the written setting is what comes out.
    helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
    // Feeding 4 and recomputing must give 6, the written setting, not the input strength.
    placeDust(helper, at(helper, 3, 1, 2), 4);
    InnerRedstoneNetwork.recompute(level, store, host);
    helper.assertTrue(
        store.slotAt(host).power == 6,
        "输入 4、设定 6 ⇒ 输出 6，实际 " + store.slotAt(host).power);
    helper.succeed();
  }
}
