/*
 * Game tests for the extender in two forms: a placed plate block whose setting lives in a side
 * table, and an EXTENDER slot stored inside a stone host through InnerRedstoneStore. The helpers
 * put the plate at relative (2,1,2) and feed it by storing a powered DUST slot in a stone block on
 * its north side. They then call announce or recompute so the result can be read in the same tick.
 * The two hold tests re-schedule a checker every tick, carrying a deadline or counters, until the
 * hold is past, and only then succeed. The other cases check the state count, clamping and
 * validation of settings, writes from the host screen, and the plate's shape and defaults.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.RcPlateBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ExtenderDeadlines;
import com.sellatra.redstonecircuit.logic.ExtenderRule;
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

/**
 * 延长器的游戏测试：薄板形式和存在宿主方块里的元件形式。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class ExtenderGameTest {

    /** 电流从哪边来。 */
    private static final Direction FRONT = Direction.NORTH;

    // ==================== Helpers ===================

    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        // Converts test-relative coordinates to world positions. helper.setBlock takes relative
        // ones, but the store and the static ExtenderBlock methods are given world positions.
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /** 往一个点上补强度。 */
    private static void placeDust(GameTestHelper helper, BlockPos pos, int power) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // A fresh slot is built each call and setSlot replaces whatever was stored at pos, so
        // feeding 0 wipes the earlier power rather than adding to it.
        Slot slot = new Slot(ComponentType.DUST);
        slot.power = power;
        // 外部注入时 injectedPower 跟 power 走。
        if (power > 0) slot.injectedPower = power;
        // Applies even when power is 0, so an unpowered DUST slot stays at pos instead of the slot
        // being removed.
        store.getOrCreate(pos).setSlot(slot);
        store.markDirty();
        // Marks the network dirty and notifies the neighbours, so the extender next door sees the
        // new strength.
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
    }

    /**
     * 放一个延长器，再用 applySettings 写入设定。
     */
    private static BlockPos placeExtender(GameTestHelper helper, Direction facing,
                                          ExtenderRule.Setting setting) {
        // The block must exist before applySettings runs, because the setting is written against
        // the world position that at() computes next.
        helper.setBlock(new BlockPos(2, 1, 2), RCRegistry.EXTENDER.get().defaultBlockState().setValue(ExtenderBlock.FACING, facing));
        BlockPos plate = at(helper, 2, 1, 2);
        ExtenderBlock.applySettings(helper.getLevel(), plate, setting);
        return plate;
    }

    /** 把前面的电流拨到指定强度；power=0 就是切断。 */
    private static void feedFront(GameTestHelper helper, int power) {
        // (2,1,1) is north of the plate at (2,1,2), which is the front side that FRONT names, so
        // the stone holding the dust is the plate's input.
        BlockPos blocker = new BlockPos(2, 1, 1);
        helper.setBlock(blocker, Blocks.STONE.defaultBlockState());
        placeDust(helper, at(helper, 2, 1, 1), power);
    }

    /** 机器背面量到的信号。 */
    private static int askedFromBehind(GameTestHelper helper, BlockPos plate) {
        // The direction is the way the query travels, so a query going NORTH comes from the south:
        // the back of a plate that faces north.
        return helper.getLevel().getBlockState(plate).getSignal(helper.getLevel(), plate, FRONT);
    }

    // ==================== Cases ===================

    @GameTest(template = "empty")
    public void theAnswerIsTheInputsOwnStrengthAndOnlyTheBackSaysIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The Setting takes seconds and then ticks; (0, 6) gives a 6-tick hold.
        BlockPos plate = placeExtender(helper, FRONT, new ExtenderRule.Setting(0, 6));

        feedFront(helper, 7);
        // Called right after feeding so the plate takes in the new input within this tick and the
        // asserts below can read it at once.
        ExtenderBlock.announce(level, plate);

        BlockState state = level.getBlockState(plate);
        // 输出原样等于输入：七进，七出，不整形。
        helper.assertTrue(ExtenderBlock.answerAt(level, plate, state) == 7,
                "输入 7 就要输出 7（原样通过, 不整形）, 实际 " + ExtenderBlock.answerAt(level, plate, state));
        helper.assertTrue(state.getValue(ExtenderBlock.LIT), "有输出就亮着（模型靠它挑贴图）");

        // 只有背面回答。
        helper.assertTrue(askedFromBehind(helper, plate) == 7, "背面回答 7");
        // FRONT.getOpposite() is SOUTH, so this query comes from the north, the input side, and
        // must read 0.
        helper.assertTrue(state.getSignal(level, plate, FRONT.getOpposite()) == 0,
                "正面不回答 - 器件不往自己的输入回灌");
        helper.assertTrue(state.getSignal(level, plate, Direction.EAST) == 0
                && state.getSignal(level, plate, Direction.WEST) == 0, "两个侧面也不回答");

        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theHoldKeepsTheAnswerAndThenStopsOnItsOwn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos plate = placeExtender(helper, FRONT, new ExtenderRule.Setting(0, 6)); // 6 tick
        feedFront(helper, 9);
        ExtenderBlock.announce(level, plate);

        long now = level.getGameTime();
        // While the input is present the deadline is refreshed to now plus the hold. With a 6-tick
        // hold read at tick 100, it is 106.
        long deadline = ExtenderDeadlines.get(level, plate);
        helper.assertTrue(deadline == now + 6,
                "输入在的这一刻, 截止时刻就是 now + 6 秒的 tick 数, 实际差 " + (deadline - now));
        helper.assertTrue(askedFromBehind(helper, plate) == 9, "输入还在, 输出 9");

        // 输入走了。还是九，一拍。
        feedFront(helper, 0);
        ExtenderBlock.announce(level, plate);
        helper.assertTrue(askedFromBehind(helper, plate) == 9,
                "输入刚走的这一 tick 输出还在 - 这就是「停下时再延长设定时长」");

        // Hands off to the per-tick checker with the deadline captured while the input was still
        // present.
        watchHold(helper, plate, 9, deadline);
    }

    /** 每 tick 检查一次输出，直到截止时刻过去。 */
    private static void watchHold(GameTestHelper helper, BlockPos plate, int strength, long deadline) {
        // Schedules itself one tick ahead each time. It ends only in the last branch, when
        // succeed() is called, or when an assert fails.
        helper.runAfterDelay(1, () -> {
            ServerLevel level = helper.getLevel();
            long now = level.getGameTime();
            int power = ExtenderBlock.answerAt(level, plate, level.getBlockState(plate));
            // The LIT property must track the answer on every tick, not only when the answer
            // changes.
            helper.assertTrue(level.getBlockState(plate).getValue(ExtenderBlock.LIT) == (power > 0),
                    "亮灭必须和答案一致");
            // Example with deadline 106: ticks up to 105 must read the full strength, ticks 106
            // and 107 may read it or 0, and tick 108 must read 0.
            if (now < deadline) {
                helper.assertTrue(power == strength, "截止时刻 " + deadline + " 之前（现在 " + now + "）必须一直是 " + strength + "，实际 " + power);
                watchHold(helper, plate, strength, deadline);
            } else if (now <= deadline + 1) {
                // 截止那一刻前后，两种数都算对。
                helper.assertTrue(power == 0 || power == strength, "截止那一刻（" + deadline + "）前后只该是这两种数, 实际 " + power + "，现在 " + now);
                watchHold(helper, plate, strength, deadline);
            } else {
                helper.assertTrue(power == 0, "截止时刻一过就是 0，实际 " + power);
                helper.succeed();
            }
        });
    }

    @GameTest(template = "empty")
    public void zeroSecondsZeroTicksExtendsNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Zero seconds and zero ticks means no hold at all, so the answer must follow the input
        // exactly.
        BlockPos plate = placeExtender(helper, FRONT, ExtenderRule.Setting.of(0, 0));
        feedFront(helper, 5);
        ExtenderBlock.announce(level, plate);
        helper.assertTrue(askedFromBehind(helper, plate) == 5, "输入在, 原样输出 5");

        feedFront(helper, 0);
        ExtenderBlock.announce(level, plate);
        helper.assertTrue(askedFromBehind(helper, plate) == 0,
                "0 秒 0 刻不延长：输入走了输出就走, 实际 " + askedFromBehind(helper, plate));
        helper.assertFalse(level.getBlockState(plate).getValue(ExtenderBlock.LIT), "灯也灭");

        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theSettingsLiveBesideTheBlockAndNotInTheState(GameTestHelper helper) {
        // 状态里不能带时长，否则状态数会暴涨。
        ExtenderBlock block = RCRegistry.EXTENDER.get();
        int states = block.getStateDefinition().getPossibleStates().size();
        // 6 × 6 × 2 = 72, so this fails if any extra property such as a duration is added to the
        // block state.
        helper.assertTrue(states == 72,
                "贴面 6 × 正面 6 × 亮 2 = 72 个状态。秒 0-3600 × 刻 20 要是进了状态就是 57 万个，实际 " + states);

        BlockPos plate = placeExtender(helper, FRONT, new ExtenderRule.Setting(2, 5));

        // 读出来是刚写进去的那一个。
        helper.assertTrue(ExtenderBlock.settingAt(helper.getLevel(), plate).equals(new ExtenderRule.Setting(2, 5)),
                "两个数要在方块旁边那张表里，读到的是 " + ExtenderBlock.settingAt(helper.getLevel(), plate));

        // 越界的数字夹进范围，而不是抛异常。
        ExtenderBlock.applySettings(helper.getLevel(), plate, new ExtenderRule.Setting(99999, 99));
        ExtenderRule.Setting clamped = ExtenderBlock.settingAt(helper.getLevel(), plate);
        helper.assertTrue(clamped.equals(new ExtenderRule.Setting(3600, 19)), "越界的数字要夹进范围，实际 " + clamped);

        // 解码/屏幕这一侧：拒绝坏数，放行好数。
        helper.assertTrue(ExtenderBlock.wanted(3601, 0) == null
                        && ExtenderBlock.wanted(0, 20) == null
                        && ExtenderBlock.wanted(0, 0) != null
                        && ExtenderBlock.wanted(3600, 19) != null,
                "解码/屏幕这一侧：越界拒绝, 边界合法");

        helper.succeed();
    }

    // ==================== Box-form ===================

    @GameTest(template = "empty")
    public void theStoredExtenderFollowsItsInputAndHoldsToo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos host = at(helper, 2, 1, 2);

        // 宿主方块在中央，东面旁一根电线。
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        Slot slot = new Slot(ComponentType.EXTENDER);
        // Facing EAST puts the input on the east side, where the dust at (3,1,2) sits.
        slot.facing = Direction.EAST;
        slot.extender = new ExtenderRule.Setting(0, 5);
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE.defaultBlockState());
        placeDust(helper, at(helper, 3, 1, 2), 6);
        // Runs the solver directly for the host so the output can be asserted in this tick.
        InnerRedstoneNetwork.recompute(level, store, host);

        Slot after = store.slotAt(host);
        helper.assertTrue(after != null && after.power == 6,
                "输入 6 ⇒ 输出 6, 实际 " + (after == null ? "没有元件" : after.power));
        // 宿主方块替它回答背面。
        helper.assertTrue(level.getSignal(host, Direction.EAST) == 6,
                "宿主方块替它回答背面（问句 travelled east）：6，实际 " + level.getSignal(host, Direction.EAST));
        helper.assertTrue(level.getSignal(host, Direction.WEST) == 0, "正面那一边听不到自己的答案");

        // 界面显示的输入就是求解器读到的那一个。
        helper.assertTrue(RcPlateBlock.hostReading(level, host, after) == 6,
                "界面上的「输入」是求解器读到的那一个");

        // The input is removed one tick later, and fallTick records that game time.
        helper.runAfterDelay(1, () -> {
            // 输入走了。输出要留着。
            placeDust(helper, at(helper, 3, 1, 2), 0);
            InnerRedstoneNetwork.recompute(level, store, host);
            helper.assertTrue(store.slotAt(host).power == 6,
                    "输入没了, 输出要留着（保持）, 实际 " + store.slotAt(host).power);
            watchStoredHold(helper, host, 6, 5, level.getGameTime(), new int[2]);
        });
    }

    private static void watchStoredHold(GameTestHelper helper, BlockPos host, int strength,
                                        int hold, long fallTick, int[] counts) {
        ServerLevel level = helper.getLevel();
        long now = level.getGameTime();
        Slot slot = InnerRedstoneStore.get(level).slotAt(host);
        // A missing slot gives -1, which counts as an unpowered tick.
        int power = slot == null ? -1 : slot.power;

        if (power > 0) {
            helper.assertTrue(power == strength, "保持期间只能回答那个强度, 实际 " + power);
            counts[0]++;
        } else {
            counts[1]++;
        }

        // Example with hold 5 and fallTick 200: checking ends at tick 208, where 4 to 6 powered
        // ticks and at least one unpowered tick must have been seen.
        if (now > fallTick + hold + 2) {
            helper.assertTrue(counts[0] >= hold - 1 && counts[0] <= hold + 1,
                    "输入走后应当再保持约 " + hold + " tick, 实际 " + counts[0] + " tick");
            helper.assertTrue(counts[1] >= 1, "而它必须真的结束（没有任何通知会来做这件事）");
            helper.assertTrue(level.getSignal(host, Direction.EAST) == 0, "宿主方块也不再回答");
            helper.succeed();
            return;
        }
        helper.runAfterDelay(1, () -> watchStoredHold(helper, host, strength, hold, fallTick, counts));
    }

    @GameTest(template = "empty")
    public void theHostScreensWriteReachesTheStoredExtender(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos host = at(helper, 2, 1, 2);
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = new Slot(ComponentType.EXTENDER);
        slot.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        // 宿主方块的屏幕写进去。
        helper.assertTrue(ExtenderBlock.applyHostSettings(level, host, store.slotAt(host),
                new ExtenderRule.Setting(2, 5)), "界面的写入必须落到方块里那个元件上");
        helper.assertTrue(store.slotAt(host).extender.equals(new ExtenderRule.Setting(2, 5)),
                "两个数要照着写进去, 实际 " + store.slotAt(host).extender);
        // holdTicks is seconds × 20 + ticks: 2 × 20 + 5 = 45.
        helper.assertTrue(store.slotAt(host).extender.holdTicks() == 45, "2 秒 5 刻 = 45 tick");

        // 没有设定就得拒绝，元件保持原样。
        helper.assertFalse(ExtenderBlock.applyHostSettings(level, host, store.slotAt(host), null),
                "没有设定就得拒绝, 而不是把元件改成默认值");
        helper.assertTrue(store.slotAt(host).extender.equals(new ExtenderRule.Setting(2, 5)),
                "元件原地不动");

        helper.succeed();
    }

    @GameTest(template = "empty")
    public void thePlateIsAnEighthOfABlockAndNeverAHost(GameTestHelper helper) {
        // 默认朝北、不亮。
        BlockState fresh = RCRegistry.EXTENDER.get().defaultBlockState();
        helper.assertTrue(fresh.getValue(ExtenderBlock.FACING) == Direction.NORTH, "默认正面朝北");
        helper.assertFalse(fresh.getValue(ExtenderBlock.LIT), "and a fresh plate is not lit");

        // 没存过设定的地方，读到的就是默认值。
        helper.assertTrue(ExtenderRule.Setting.DEFAULT.equals(ExtenderBlock.settingAt(helper.getLevel(), at(helper, 2, 1, 2))),
                "没有存过设定的地方读到的是默认值（1 秒）");

        // 它是 1/8 格矮板而不是整块。
        BlockPos pos = at(helper, 2, 1, 2);
        helper.setBlock(new BlockPos(2, 1, 2), fresh);
        BlockState placed = helper.getLevel().getBlockState(pos);
        // The top of the outline shape must be 0.125, compared with a 1e-6 tolerance to allow for
        // floating-point error.
        double top = placed.getShape(helper.getLevel(), pos).max(Direction.Axis.Y);
        helper.assertTrue(Math.abs(top - 0.125) < 1.0e-6, "薄板高 1/8 格（0.125），量到的是 " + top);
        // 不占满一整格，所以红石元件塞不进它里面。
        helper.assertFalse(placed.isCollisionShapeFullBlock(helper.getLevel(), pos),
                "and it is not a full cube, which is what the host rule reads");
        helper.assertFalse(HostRules.isValidHost(placed),
                "所以红石元件塞不进它里面 - 它自己六面已有归属");

        // 放下即写入默认设定：捕获时靠这张表把它带走。
        helper.assertTrue(InnerRedstoneStore.get(helper.getLevel()).extenderAt(pos) != null,
                "放下一个延长器就会给它写一份默认设定：捕获时靠这张表把它带走（StructureCapture#capture）");
        helper.succeed();
    }
}
