package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ControllerRule;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PowerSolver;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the controller: the placed plate, the controller component
 * stored inside a host block, the host screen's writes, and the block state
 * space of the circuit blocks.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class ControllerGameTest {
    /** Converts a position relative to the test structure into an absolute one. */
    private static BlockPos at(GameTestHelper h, int x, int y, int z) {
        // The helpers mix coordinate systems: GameTestHelper.setBlock takes positions relative to
        // the structure, while ServerLevel calls and the inner store take the absolute positions
        // this returns.
        return h.absolutePos(new BlockPos(x, y, z));
    }

    /**
     * Place a dust component with the given power inside the block at
     * {@code pos}. A positive power is also recorded as injected power.
     */
    private static void placeDust(GameTestHelper h, BlockPos pos, int power) {
        ServerLevel level = h.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        Slot dust = new Slot(ComponentType.DUST);
        dust.power = power;
        // Only a positive power counts as injected, so placing dust with power 0 records no
        // injected power.
        if (power > 0) dust.injectedPower = power;
        store.getOrCreate(pos).setSlot(dust);
        store.markDirty();

        // The store has just changed, so the inner network around pos is marked for recomputation
        // and the neighbouring blocks are told to re-read their signal.
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
    }

    /** Place the controller plate at (2,1,2) with the given facing and settings. */
    private static BlockPos placeController(GameTestHelper h, Direction facing,
            ControllerRule.Main main, ControllerRule.Sub sub, int threshold, int output) {
        // The plate always goes to (2,1,2), so a second call in the same test replaces the first
        // plate.
        h.setBlock(new BlockPos(2, 1, 2), RCRegistry.CONTROLLER.get().defaultBlockState()
                .setValue(ControllerBlock.FACING, facing)
                .setValue(ControllerBlock.MAIN, main)
                .setValue(ControllerBlock.SUB, sub)
                .setValue(ControllerBlock.X, threshold)
                .setValue(ControllerBlock.Y, output));
        return at(h, 2, 1, 2);
    }

    /** Place a stone block in front (north) holding dust with the given power. */
    private static void feedFront(GameTestHelper h, int signal) {
        ServerLevel level = h.getLevel();
        // (2,1,1) is one step north (smaller z) of the plate, which is the input side of a plate
        // facing north.
        BlockPos front = at(h, 2, 1, 1);
        // UPDATE_ALL notifies neighbours and clients of the new stone. The dust is then stored
        // inside this stone block rather than placed as a world block.
        level.setBlock(front, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        placeDust(h, front, signal);
    }

    // ===== The author's example: 输入 7 · 档位 7 = 等于 → 出 15 =====

    @GameTest(template = "empty")
    public void theAuthorsExampleWorksInTheWorld(GameTestHelper h) {
        BlockPos plate = placeController(h, Direction.NORTH,
                ControllerRule.Main.GREATER, ControllerRule.Sub.EQUAL, 7, 15);
        feedFront(h, 7);
        // This runs after the input is in place, so the plate works from the dust that is now in
        // front of it.
        ControllerBlock.announce(h.getLevel(), plate);

        // The state is read after announce, because the LIT value checked below belongs to the
        // state now in the world.
        BlockState state = h.getLevel().getBlockState(plate);
        h.assertTrue(ControllerBlock.answerAt(h.getLevel(), plate, state) == 15,
                "输入 7、档位 7：要输出 15，但方块说 " + ControllerBlock.answerAt(h.getLevel(), plate, state));
        h.assertTrue(state.getValue(ControllerBlock.LIT), "and the top display is lit while it answers");

        // Asked from behind (背面) the plate answers; asked from the front or a side it does not.
        h.assertTrue(state.getSignal(h.getLevel(), plate, Direction.NORTH) == 15,
                "asked from behind (the 背面), the plate answers 15");
        h.assertTrue(state.getSignal(h.getLevel(), plate, Direction.SOUTH) == 0,
                "asked from in front (its own input), it answers nothing - a device does not feed its own input");
        h.assertTrue(state.getSignal(h.getLevel(), plate, Direction.EAST) == 0,
                "and a side hears nothing back either");
        h.succeed();
    }

    // ===== one below the level: no output, and the light stays off =====

    @GameTest(template = "empty")
    public void oneBelowTheLevelIsSilence(GameTestHelper h) {
        BlockPos plate = placeController(h, Direction.NORTH,
                ControllerRule.Main.GREATER, ControllerRule.Sub.EQUAL, 7, 15);
        // GREATER with EQUAL means "at least the threshold". With a threshold of 7, an input of 6
        // is the first value that gives no output.
        feedFront(h, 6);
        ControllerBlock.announce(h.getLevel(), plate);

        BlockState state = h.getLevel().getBlockState(plate);
        h.assertTrue(ControllerBlock.answerAt(h.getLevel(), plate, state) == 0,
                "输入 6 对档位 7：不输出，但方块说 " + ControllerBlock.answerAt(h.getLevel(), plate, state));
        h.assertFalse(state.getValue(ControllerBlock.LIT), "and the display is not lit");
        h.succeed();
    }

    // ===== only-equal and only-not-equal ignore the main level =====

    @GameTest(template = "empty")
    public void onlyEqualIgnoresTheMainLevel(GameTestHelper h) {
        // Main level "less" with only-equal: input exactly 7 still outputs 15
        BlockPos exact = placeController(h, Direction.NORTH,
                ControllerRule.Main.LESS, ControllerRule.Sub.ONLY_EQUAL, 7, 15);
        feedFront(h, 7);
        ControllerBlock.announce(h.getLevel(), exact);
        h.assertTrue(ControllerBlock.answerAt(h.getLevel(), exact,
                h.getLevel().getBlockState(exact)) == 15,
                "只等于：输入正好 7 时要输出，即使主档位是「小于」");

        // This replaces the stone and its dust slot in front with power 9. The plate stays the
        // same.
        feedFront(h, 9);
        ControllerBlock.announce(h.getLevel(), exact);
        h.assertTrue(ControllerBlock.answerAt(h.getLevel(), exact,
                h.getLevel().getBlockState(exact)) == 0,
                "只等于：输入 9 时不该输出，主档位不参与这句话");

        // and the mirrored semantics: only not equal
        BlockPos mirrored = placeController(h, Direction.NORTH,
                ControllerRule.Main.GREATER, ControllerRule.Sub.ONLY_NOT_EQUAL, 7, 15);
        // The mirrored plate has replaced the first one at (2,1,2). Its input is fed again so the
        // new plate reads 9, which is not equal to 7.
        feedFront(h, 9);
        ControllerBlock.announce(h.getLevel(), mirrored);
        h.assertTrue(ControllerBlock.answerAt(h.getLevel(), mirrored,
                h.getLevel().getBlockState(mirrored)) == 15,
                "只不等于：输入 9（≠7）时输出");
        h.succeed();
    }

    // ===== Block shape: thin, non-full, and therefore not a host =====

    @GameTest(template = "empty")
    public void thePlateIsAnEighthOfABlockAndNeverAHost(GameTestHelper h) {
        BlockState fresh = RCRegistry.CONTROLLER.get().defaultBlockState();
        // With GREATER, EQUAL and threshold 1, any input of 1 to 15 passes and gives 15.
        h.assertTrue(fresh.getValue(ControllerBlock.MAIN) == ControllerRule.Main.GREATER
                && fresh.getValue(ControllerBlock.SUB) == ControllerRule.Sub.EQUAL
                && fresh.getValue(ControllerBlock.X) == 1
                && fresh.getValue(ControllerBlock.Y) == 15,
                "放下就能用的默认值：大于 + 等于 + 档位 1 + 输出 15（任何真信号都输出 15）");

        BlockPos pos = at(h, 2, 1, 2);
        h.setBlock(new BlockPos(2, 1, 2), fresh);
        BlockState placed = h.getLevel().getBlockState(pos);
        double top = placed.getShape(h.getLevel(), pos).max(Direction.Axis.Y);
        // 0.125 is 2/16 of a block. The tolerance absorbs floating-point error in the shape
        // bounds.
        h.assertTrue(Math.abs(top - 0.125) < 1e-6, "薄板高 1/8 格（0.125），量到的是 " + top);
        // This is the property the host check works from.
        h.assertFalse(placed.isCollisionShapeFullBlock(h.getLevel(), pos),
                "and it is not a full cube, which is what the host rule reads");

        // The plate's own faces already belong to it, so a redstone component
        // may not be placed into it.
        h.assertFalse(HostRules.isValidHost(placed),
                "所以红石元件塞不进它里面 - 它自己六面已有归属");
        h.succeed();
    }

    // ===== the rule works the same for a controller stored inside another block =====

    @GameTest(template = "empty")
    public void theControllerAlsoWorksInsideAHostBlock(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A controller component stored inside an ordinary stone block.
        BlockPos host = at(h, 2, 1, 2);
        h.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

        Slot controller = new Slot(ComponentType.CONTROLLER);
        // Facing is the input side. With EAST as the input, the answer leaves through the back,
        // which is west.
        controller.facing = Direction.EAST;      // signal input 在 东
        controller.controller = new ControllerRule.Setting(
                ControllerRule.Main.GREATER, ControllerRule.Sub.EQUAL, 7, 15);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        store.getOrCreate(host).setSlot(controller);
        store.markDirty();

        // 输入 7 from the east, 档位 7 = 等于 → 出 15, answered from the back 西
        h.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
        // (3,1,2) is one step east of the host, which is the controller's input side.
        placeDust(h, at(h, 3, 1, 2), 7);

        // The host is marked and notified again after the dust is placed next to it, so its own
        // component is recomputed with the new input.
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        InnerRedstoneInteraction.notifyNeighbours(level, host);

        // Recompute the inner circuit so the component picks up its input.
        InnerRedstoneNetwork.recompute(level, store, host);
        Slot after = InnerRedstoneStore.get(level).slotAt(host);
        // The null check keeps both the assertion and its message from failing on an empty slot.
        h.assertTrue(after != null && after.power == 15,
                "输入 7、档位 7 ⇒ 输出 15，实际是 " + (after == null ? "没有元件" : Integer.toString(after.power)));
        h.assertTrue(after != null && PowerSolver.emitsToward(after, Direction.WEST),
                "答案从 背面（西）出去");
        h.assertTrue(after != null && !PowerSolver.emitsToward(after, Direction.EAST),
                "不往正面回灌 - 它是单向的，和世界里的薄板一样");

        // The host block answers for its component: the 15 goes out to the west,
        // not back toward the east input.
        h.assertTrue(level.getSignal(host, Direction.EAST) == 15,
                "宿主方块替它回答西边（问句 travelled east）：15，实际 "
                        + level.getSignal(host, Direction.EAST));
        // The query travels west here, so the asker sits on the east (input) side and must get 0.
        h.assertTrue(level.getSignal(host, Direction.WEST) == 0,
                "而正面那一边听不到自己的答案");
        h.succeed();
    }

    // ===== the host screen's write reaches the stored component and changes behaviour =====

    @GameTest(template = "empty")
    public void theHostScreensWriteReachesTheStoredComponent(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos host = at(h, 2, 1, 2);
        h.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot controller = new Slot(ComponentType.CONTROLLER);
        controller.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(controller);
        store.markDirty();

        // Apply the screen's settings directly to the component in the host block.
        h.assertTrue(ControllerBlock.applyHostSettings(level, host, store.slotAt(host),
                        new ControllerRule.Setting(ControllerRule.Main.GREATER,
                                ControllerRule.Sub.ONLY_EQUAL, 9, 4)),
                "界面的写入必须落到方块里那个元件上");
        // The check reads the slot back from the store to prove the write landed in the stored
        // component, not only in the setting that was passed in.
        Slot written = store.slotAt(host);
        h.assertTrue(written != null && written.controller.threshold() == 9
                        && written.controller.output() == 4
                        && written.controller.sub() == ControllerRule.Sub.ONLY_EQUAL,
                "四个设置要照着写进去，实际 " + (written == null ? "没有元件" : written.controller));

        // and the written value is the one that runs: 档位 9 只等于：输入 9 出 4
        h.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
        // Dust goes on the east side because the component's facing of EAST makes that its input.
        placeDust(h, at(h, 3, 1, 2), 9);
        InnerRedstoneNetwork.recompute(level, store, host);
        h.assertTrue(store.slotAt(host).power == 4,
                "输入 9 = 档位 9 ⇒ 输出 4，实际 " + store.slotAt(host).power);

        // This overwrites the dust slot with power 8. No ticks pass, so the explicit recompute is
        // what picks up the change.
        placeDust(h, at(h, 3, 1, 2), 8);
        InnerRedstoneNetwork.recompute(level, store, host);
        h.assertTrue(store.slotAt(host).power == 0,
                "输入 8 ≠ 档位 9 ⇒ 不输出，实际 " + store.slotAt(host).power);
        h.succeed();
    }

    // ===== block state space of the circuit blocks =====

    @GameTest(template = "empty")
    public void theBlockStatesAreCounted(GameTestHelper h) {
        // The counts are the sizes of the full property combinations that Minecraft builds for
        // each block.
        int controller = RCRegistry.CONTROLLER.get().getStateDefinition().getPossibleStates().size();
        int transformer = RCRegistry.TRANSFORMER.get().getStateDefinition().getPossibleStates().size();
        int clock = RCRegistry.CLOCK.get().getStateDefinition().getPossibleStates().size();
        int integrator = RCRegistry.LOGIC_INTEGRATOR.get().getStateDefinition().getPossibleStates().size();
        int gate = RCRegistry.TRANSMISSION_GATE.get().getStateDefinition().getPossibleStates().size();
        // The total is logged on every run, so the state count shows even when the assertions
        // pass. The clock must be exactly 6 × 6 × 2 = 72.
        RCConfig.LOGGER.info("[redstonecircuit] block state space: 控制器 {} + 红石变压器 {} + 时钟源 {} + 逻辑整合器 {} + 传输门 {} = {} states built at startup",
                controller, transformer, clock, integrator, gate,
                controller + transformer + clock + integrator + gate);

        // Answers live outside the block state; settings stay in it so pistons carry them.
        h.assertTrue(controller + transformer + clock + integrator + gate < 200_000,
                "这几个方块的状态空间必须只有几千个：答案搬出了状态（BlockAnswerCache），设置留着（活塞要推着走）。实际：控制器 "
                        + controller + "，红石变压器 " + transformer + "，时钟源 " + clock + "，逻辑整合器 " + integrator + "，传输门 " + gate);
        // the clock keeps not even its settings in the state
        h.assertTrue(clock == 72,
                "时钟源是唯一一件连设置都不在状态里的：秒 0-3600 放进状态就是 430 万个，所以它的状态只剩 贴面 6 × 正面 6 × 亮 2 = 72，实际 " + clock);
        h.succeed();
    }

}
