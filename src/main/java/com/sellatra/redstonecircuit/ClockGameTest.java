/*
 * Game tests that place a clock plate in the test structure, or store a clock in a stone host
 * block's slot, and then check its output against ClockRule. Most tests poll once per tick by
 * having each runAfterDelay(1L) callback schedule the next, carrying a countdown and a shared
 * counter array through the chain. The last callback asserts the totals and calls succeed.
 * Position setup goes through helper coordinates, and the settings are read and written through
 * ClockBlock and InnerRedstoneStore.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.ClockRule;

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
 * Game tests for the clock plate in the world and for clocks stored inside a
 * host block, checked tick by tick against world time.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class ClockGameTest {

    /** A short four-tick period at strength 10 with a two-tick pulse. */
    private static final ClockRule.Setting FAST = new ClockRule.Setting(0, 4, 10, 2);
    /**
     * Number of consecutive one-tick observations in each watch chain, which is four periods of
     * FAST.
     */
    private static final int WATCHED_TICKS = 16;

    /**
     * Converts structure-relative coordinates to world coordinates. helper.setBlock takes relative
     * positions, while the level, ClockBlock and InnerRedstoneStore calls below need the absolute
     * one.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    /**
     * Places the plate at relative (2, 1, 2) facing the given way and then writes its four
     * numbers. The setting is applied after the block exists, so it lands on the placed plate's
     * entry.
     */
    private static BlockPos placeClock(GameTestHelper helper, Direction facing,
                                       ClockRule.Setting setting) {
        helper.setBlock(new BlockPos(2, 1, 2),
                RCRegistry.CLOCK.get().defaultBlockState().setValue(ClockBlock.FACING, facing));
        BlockPos plate = at(helper, 2, 1, 2);
        ClockBlock.applySettings(helper.getLevel(), plate, setting);
        return plate;
    }

    /** The observed output may match the rule at this tick or at the tick before. */
    private static boolean agrees(int observed, ClockRule.Setting setting, long now) {
        // Only on/off is compared, not strength. For example, power 10 counts as agreeing when
        // isOn is false at now but true at now - 1, which tolerates a one-tick lag between the
        // world clock and the block state.
        boolean on = observed > 0;
        return on == ClockRule.isOn(now, setting.period(), setting.pulse())
                || on == ClockRule.isOn(now - 1, setting.period(), setting.pulse());
    }

    @GameTest(template = "empty")
    public void thePlateEmitsOnItsBackAndOnlyItsBack(GameTestHelper helper) {
        BlockPos plate = placeClock(helper, Direction.NORTH, FAST);
        // With facing NORTH the back is queried with Direction.NORTH; SOUTH, EAST and WEST must
        // answer 0, and up and down are not checked.
        watch(helper, plate, FAST, WATCHED_TICKS, new int[4]); // { on, unused, wrong, seen }
    }

    /**
     * Each call checks exactly one tick and then schedules itself with left - 1, so left = 16
     * yields 16 observations. The counters array is shared by every callback in the chain. A
     * failed assertTrue throws inside the callback and fails the test before endWatch is reached.
     */
    private static void watch(GameTestHelper helper, BlockPos plate,
                              ClockRule.Setting setting, int left, int[] counters) {
        helper.runAfterDelay(1L, () -> {
            ServerLevel level = helper.getLevel();
            BlockState state = level.getBlockState(plate);
            long now = level.getGameTime();

            helper.assertTrue(state.getBlock() instanceof ClockBlock,
                    "时钟源必须还在那里，实际是 " + state);

            int power = state.getSignal(level, plate, Direction.NORTH);
            counters[3]++;
            if (power > 0) counters[0]++;
            helper.assertTrue(power == 0 || power == setting.strength(),
                    "背面只回答两种数：设定强度或 0，实际 " + power);
            // The lit property and the back signal must agree on every tick, not only on average.
            helper.assertTrue(state.getValue(ClockBlock.LIT) == (power > 0),
                    "亮灭必须和答案一致（上表面亮 = 正在输出），tick=" + now);
            helper.assertTrue(state.getSignal(level, plate, Direction.SOUTH) == 0,
                    "正面（朝向的那一面）永远不回答 - 它没有输入，也不回灌");
            helper.assertTrue(state.getSignal(level, plate, Direction.EAST) == 0
                            && state.getSignal(level, plate, Direction.WEST) == 0,
                    "两个侧面也不回答");

            // The log compares the lit property with the rule at this exact tick. The pass or fail
            // decision below uses the one-tick tolerance of agrees.
            note(counters, now, state.getValue(ClockBlock.LIT),
                    ClockRule.isOn(now, setting.period(), setting.pulse()));
            if (!agrees(power, setting, now)) counters[2]++;

            if (left <= 1) {
                endWatch(helper, counters);
            } else {
                watch(helper, plate, setting, left - 1, counters);
            }
        });
    }

    /** Logs only the first twenty observations of a watch. */
    private static void note(int[] counters, long now, boolean lit, boolean expected) {
        // counters[3] has already been incremented for this tick, so observations 1 to 20 are
        // logged. With WATCHED_TICKS at 16, every observation of a watch is logged.
        if (counters[3] <= 20) {
            RCConfig.LOGGER.info("[redstonecircuit] clock watch {}: t={} lit={} rule={}",
                    counters[3], now, lit, expected);
        }
    }

    /**
     * Succeeds only if no tick disagreed. The message also reports how many ticks were seen and
     * how many had output, to help when diagnosing a failure.
     */
    private static void endWatch(GameTestHelper helper, int[] counters) {
        helper.assertTrue(counters[2] == 0,
                "每一 tick 的答案都必须是世界时钟那一刻的答案（允许差一 tick）："
                        + counters[3] + " 次查看里有 " + counters[2]
                        + " 次对不上，其中 " + counters[0] + " 次是有输出的");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theSettingsLiveBesideTheBlockAndNotInTheState(GameTestHelper helper) {
        // Counts every state the block definition can produce, so the test fails if the clock's
        // numbers were ever added as block-state properties.
        int states = RCRegistry.CLOCK.get().getStateDefinition().getPossibleStates().size();
        helper.assertTrue(states == 72,
                "贴面 6 × 正面 6 × 亮 2 = 72 个状态。秒 0-3600 要是进了状态就是 430 万个，实际 " + states);

        BlockPos plate = placeClock(helper, Direction.NORTH, new ClockRule.Setting(0, 7, 3, 2));
        var stored = ClockBlock.settingAt(helper.getLevel(), plate);
        helper.assertTrue(stored.equals(new ClockRule.Setting(0, 7, 3, 2)),
                "四个数要在方块旁边那张表里，读到的是 " + stored);

        // Out-of-range numbers must come back clamped.
        ClockBlock.applySettings(helper.getLevel(), plate, new ClockRule.Setting(99999, 99, 99, 2));
        // Reading back after applySettings shows that clamping happens on write: 99999, 99 and 99
        // become 3600, 19 and 15. The pulse of 2 is in range and stays 2.
        var clamped = ClockBlock.settingAt(helper.getLevel(), plate);
        helper.assertTrue(clamped.equals(new ClockRule.Setting(3600, 19, 15, 2)),
                "越界的数字要夹进范围，实际 " + clamped);
        helper.succeed();
    }

    /** A period of zero switches the clock off; setting a real period starts it again. */
    @GameTest(template = "empty")
    public void zeroIsOffAndARealPeriodWakesItUp(GameTestHelper helper) {
        BlockPos plate = placeClock(helper, Direction.NORTH, new ClockRule.Setting(0, 0, 15, 2));
        int[] seen = new int[2]; // { ticks observed, ticks that were on }
        // Eight ticks are watched before the clock is re-enabled; the seen array is threaded
        // through each callback.
        watchOff(helper, plate, 8, seen);
    }

    private static void watchOff(GameTestHelper helper, BlockPos plate, int left, int[] seen) {
        helper.runAfterDelay(1L, () -> {
            ServerLevel level = helper.getLevel();
            BlockState state = level.getBlockState(plate);
            seen[0]++;
            // A tick counts as on if either the lit property or the back signal shows output, so
            // both must stay off.
            if (state.getValue(ClockBlock.LIT) || state.getSignal(level, plate, Direction.NORTH) != 0) {
                seen[1]++;
            }
            if (left > 1) {
                watchOff(helper, plate, left - 1, seen);
                return;
            }
            helper.assertTrue(seen[1] == 0,
                    "0 秒 0 tick 就是关掉：一次也不该输出，实际 " + seen[1] + " / " + seen[0] + " tick");

            // Setting a nonzero period from inside the last callback means the next tick must
            // already show lit and full strength 15. This shows that a clock switched off keeps no
            // stale state that delays the restart.
            ClockBlock.applySettings(level, plate, new ClockRule.Setting(0, 2, 15, 2));
            helper.runAfterDelay(1L, () -> {
                BlockState after = level.getBlockState(plate);
                helper.assertTrue(after.getValue(ClockBlock.LIT)
                                && after.getSignal(level, plate, Direction.NORTH) == 15,
                        "设回一个真周期就要马上跑起来");
                helper.succeed();
            });
        });
    }

    /** The lit property matches the output on the back. */
    @GameTest(template = "empty")
    public void theLitPropertyIsTheAnswer(GameTestHelper helper) {
        BlockPos plate = placeClock(helper, Direction.NORTH, new ClockRule.Setting(0, 1, 6, 2));
        ServerLevel level = helper.getLevel();
        // Checked synchronously right after placeClock with no tick wait, so applySettings must
        // update the lit state itself rather than wait for a scheduled tick.
        helper.assertTrue(level.getBlockState(plate).getValue(ClockBlock.LIT),
                "周期 1 tick 比默认脉宽（2 tick）还短：它只能一直输出，所以亮着");
        helper.assertTrue(level.getBlockState(plate).getSignal(level, plate, Direction.NORTH) == 6,
                "亮着就是答案：背面按设定强度回答，实际 "
                        + level.getBlockState(plate).getSignal(level, plate, Direction.NORTH));

        // Switching to period 0 is also expected to take effect immediately, with no tick in
        // between.
        ClockBlock.applySettings(level, plate, new ClockRule.Setting(0, 0, 6, 2));
        helper.assertFalse(level.getBlockState(plate).getValue(ClockBlock.LIT), "关掉就不亮");
        helper.assertTrue(level.getBlockState(plate).getSignal(level, plate, Direction.NORTH) == 0,
                "而背面回答 0");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aCustomPulseIsHonoured(GameTestHelper helper) {
        ClockRule.Setting setting = ClockRule.Setting.of(1, 0, 9, 5);
        BlockPos plate = placeClock(helper, Direction.NORTH, setting);
        // looks and planned both start at the period, so the chain observes exactly one full
        // period of consecutive ticks.
        countOutput(helper, plate, setting, setting.period(), setting.period(), new int[2]);
    }

    /** A pulse wider than the period keeps the output on for the whole period. */
    @GameTest(template = "empty")
    public void aPulseWiderThanThePeriodNeverStops(GameTestHelper helper) {
        // Period 10 with pulse 25: countOutput expects min(25, 10) = 10 output ticks out of 10,
        // which means the output is on every tick.
        ClockRule.Setting setting = ClockRule.Setting.of(0, 10, 6, 25);
        BlockPos plate = placeClock(helper, Direction.NORTH, setting);
        countOutput(helper, plate, setting, setting.period(), setting.period(), new int[2]);
    }

    /** Counts the ticks with output over one period and compares with the expected pulse length. */
    private static void countOutput(GameTestHelper helper, BlockPos plate,
                                    ClockRule.Setting setting, int looks, int planned, int[] counted) {
        // counted[0] holds the ticks observed and counted[1] holds the ticks with output; the
        // array is shared across the whole chain.
        helper.runAfterDelay(1L, () -> {
            ServerLevel level = helper.getLevel();
            int power = level.getBlockState(plate).getSignal(level, plate, Direction.NORTH);
            counted[0]++;
            helper.assertTrue(power == 0 || power == setting.strength(),
                    "背面只回答设定强度或 0，实际 " + power);
            if (power > 0) counted[1]++;

            if (looks > 1) {
                countOutput(helper, plate, setting, looks - 1, planned, counted);
                return;
            }
            // If the output repeats every period, the number of on ticks in any window one period
            // long is the same wherever the window starts, so the tick the chain begins on does
            // not matter.
            int expected = Math.min(setting.pulse(), setting.period());
            // planned is the untouched starting value of looks, so this checks that the chain ran
            // exactly one step per tick of the period.
            helper.assertTrue(counted[0] == planned,
                    "一个周期应当看 " + planned + " 次，实际 " + counted[0] + " 次");
            helper.assertTrue(counted[1] == expected,
                    "周期 " + setting.period() + "、脉冲 " + setting.pulse()
                            + "：一个周期里应当有 " + expected + " tick 有输出，实际 " + counted[1] + " tick");
            helper.succeed();
        });
    }

    /** A clock stored inside a host block ticks by itself and the host emits its output. */
    @GameTest(template = "empty")
    public void theStoredClockTicksOnItsOwn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos host = at(helper, 2, 1, 2);
        // Any ordinary full block can serve as host; stone has no redstone behaviour of its own,
        // so any signal read from it must come from the stored slot.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());

        Slot slot = new Slot(ComponentType.CLOCK);
        slot.facing = Direction.EAST;
        slot.clock = FAST;
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        // markDirty follows the write so that the change to the saved data is recorded.
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        watchStored(helper, host, FAST, WATCHED_TICKS, new int[4]); // { on, out, wrong, seen }
    }

    private static void watchStored(GameTestHelper helper, BlockPos host,
                                    ClockRule.Setting setting, int left, int[] counters) {
        helper.runAfterDelay(1L, () -> {
            ServerLevel level = helper.getLevel();
            long now = level.getGameTime();
            Slot slot = InnerRedstoneStore.get(level).slotAt(host);
            helper.assertTrue(slot != null && slot.type == ComponentType.CLOCK,
                    "元件还在那里");

            // slot.power is the stored clock's own computed output. It is read from the store on
            // each tick, so the store's current entry is what gets checked.
            int power = slot.power;
            counters[3]++;
            if (power > 0) counters[0]++;
            helper.assertTrue(power == 0 || power == setting.strength(),
                    "方块里的时钟也只回答两种数：设定强度或 0，实际 " + power);
            // counters[1] counts only ticks on which the host block, queried on the slot's EAST
            // facing, reports exactly the slot's power.
            if (power > 0 && level.getSignal(host, Direction.EAST) == power) counters[1]++;
            // The WEST side, opposite the slot's facing, must stay silent just like the front of a
            // placed plate.
            helper.assertTrue(level.getSignal(host, Direction.WEST) == 0,
                    "不往正面回灌 - 和世界里的薄板一样");

            note(counters, now, power > 0, ClockRule.isOn(now, setting.period(), setting.pulse()));
            if (!agrees(power, setting, now)) counters[2]++;

            if (left <= 1) {
                // The host must relay the slot's output at least once. A single tick is enough,
                // which leaves room for the relay to lag the slot by a tick.
                helper.assertTrue(counters[1] > 0,
                        "宿主方块必须替方块里的时钟把答案说给世界（"
                                + counters[0] + " 个有输出的查看里一次都没说出来）");
                endWatch(helper, counters);
            } else {
                watchStored(helper, host, setting, left - 1, counters);
            }
        });
    }

    @GameTest(template = "empty")
    public void theHostScreensWriteReachesTheStoredClock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos host = at(helper, 2, 1, 2);
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE.defaultBlockState());
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = new Slot(ComponentType.CLOCK);
        slot.facing = Direction.EAST;
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        // applyHostSettings returns whether the write was accepted, and the slot is then read back
        // from the store to confirm the values stuck.
        helper.assertTrue(ClockBlock.applyHostSettings(level, host, store.slotAt(host),
                        new ClockRule.Setting(2, 5, 4, 2)),
                "界面的写入必须落到方块里那个元件上");
        helper.assertTrue(store.slotAt(host).clock.equals(new ClockRule.Setting(2, 5, 4, 2)),
                "四个数要照着写进去，实际 " + store.slotAt(host).clock);
        // A null setting must return false and leave the previously written values in place.
        helper.assertFalse(ClockBlock.applyHostSettings(level, host, store.slotAt(host), null),
                "没有设定就得拒绝，而不是把元件改成默认值");

        // Watch one full period of the written setting.
        ClockRule.Setting setting = store.slotAt(host).clock;
        watchStoredPeriod(helper, host, setting, setting.period(), 0, 0);
    }

    /**
     * Unlike the other chains, the two tallies are passed by value as arguments instead of through
     * a shared array.
     */
    private static void watchStoredPeriod(GameTestHelper helper, BlockPos host,
                                          ClockRule.Setting setting, int left,
                                          int pulseTicks, int silentTicks) {
        helper.runAfterDelay(1L, () -> {
            Slot slot = InnerRedstoneStore.get(helper.getLevel()).slotAt(host);
            // A missing slot maps to power -1, which counts as neither pulse nor silence, so a
            // vanished slot makes the final assertion fail.
            int power = slot == null ? -1 : slot.power;
            int pulses = pulseTicks + (power > 0 ? 1 : 0);
            int silences = silentTicks + (power == 0 ? 1 : 0);
            if (left <= 1) {
                helper.assertTrue(pulses >= 1 && silences >= 1,
                        "一个 45 tick 的周期里必须既有输出也有静默，实际 "
                                + pulses + " / " + silences);
                helper.succeed();
            } else {
                watchStoredPeriod(helper, host, setting, left - 1, pulses, silences);
            }
        });
    }

    @GameTest(template = "empty")
    public void thePlateIsAnEighthOfABlockAndNeverAHost(GameTestHelper helper) {
        BlockState fresh = RCRegistry.CLOCK.get().defaultBlockState();
        helper.assertTrue(fresh.getValue(ClockBlock.FACING) == Direction.NORTH, "默认正面朝北");
        helper.assertFalse(fresh.getValue(ClockBlock.LIT), "and a fresh plate is not lit");
        // This read happens before the plate is placed at this position, because placing a clock
        // writes a setting there. It shows that a position with nothing stored reads as DEFAULT.
        helper.assertTrue(ClockRule.Setting.DEFAULT
                        .equals(ClockBlock.settingAt(helper.getLevel(), at(helper, 2, 1, 2))),
                "没有存过设定的地方读到的是默认值（1 秒、满强度）");

        BlockPos pos = at(helper, 2, 1, 2);
        helper.setBlock(new BlockPos(2, 1, 2), fresh);
        BlockState placed = helper.getLevel().getBlockState(pos);

        // The top of the outline shape must be 0.125, compared within a small tolerance because it
        // is a double.
        double top = placed.getShape(helper.getLevel(), pos).max(Direction.Axis.Y);
        helper.assertTrue(Math.abs(top - 0.125) < 1.0e-6,
                "薄板高 1/8 格（0.125），量到的是 " + top);
        helper.assertFalse(placed.isCollisionShapeFullBlock(helper.getLevel(), pos),
                "and it is not a full cube, which is what the host rule reads");
        // HostRules.isValidHost rejects the plate because its collision shape is not a full cube,
        // so no slot can be stored inside it.
        helper.assertFalse(HostRules.isValidHost(placed),
                "所以红石元件塞不进它里面 - 它自己六面已有归属");
        // clockAt returning non-null right after placement shows that placing a plate writes a
        // default setting into the store.
        helper.assertTrue(InnerRedstoneStore.get(helper.getLevel()).clockAt(pos) != null,
                "放下一个时钟就会给它写一份默认设定：捕获时靠这张表把它带走（StructureCapture#capture）");

        helper.succeed();
    }
}
