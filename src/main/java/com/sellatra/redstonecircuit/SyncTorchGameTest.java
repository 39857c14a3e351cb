/*
 * Game tests that drive the sync torch through the real world: each one builds a small layout with
 * the helpers, places unlit floor-standing torches, and sometimes binds them into a channel
 * through SyncGroups or the frequency tuner. A timed sequence then swaps real blocks or stored
 * components to switch a signal on and off. After each change it checks the torch's LIT property,
 * what each of its six faces reports, or the power of a stored slot. The per-level
 * InnerRedstoneStore is shared by all of these checks: it holds each torch's row, its channel and
 * any component stored inside a host block. Blocks are always placed before torches are joined to
 * a channel, and every signal check waits a couple of ticks after the change it follows.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.item.FrequencyTunerItem;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.SyncGroups;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.logic.TunerRule;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 同步火把的游戏内测试: 放置、亮灭、同频道联动、活塞推动、内嵌元件与调频器。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class SyncTorchGameTest {
    private static final int FULL = 15;
    private static final int SETTLE = 2;
    /**
     * Ticks to wait after powering the piston before checking where the pushed block and its
     * stored component ended up; it is longer than the two-tick gaps used elsewhere so the piston
     * has time to extend and move the block.
     */
    private static final int PUSH = 8;

    /**
     * helper.setBlock takes positions relative to the test structure, but the store, SyncGroups
     * and level queries take absolute world positions, so every position handed to them goes
     * through this conversion.
     */
    private static BlockPos at(GameTestHelper helper, int x, int y, int z) {
        return helper.absolutePos(new BlockPos(x, y, z));
    }

    private static void stone(GameTestHelper helper, int x, int y, int z) {
        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    /**
     * Builds a torch standing on the floor: FACING DOWN means it attaches to the block below, so
     * callers place that support first. It starts unlit and returns the absolute position so
     * callers can query the store and the level directly.
     */
    private static BlockPos torch(GameTestHelper helper, int x, int y, int z) {
        helper.setBlock(new BlockPos(x, y, z),
                RCRegistry.SYNC_TORCH.get().defaultBlockState()
                        .setValue(SyncTorchBlock.FACING, Direction.DOWN)
                        .setValue(SyncTorchBlock.LIT, false));
        return at(helper, x, y, z);
    }

    /** 在这一格放红石块给出真实信号, 或换回石头撤掉它。 */
    private static void supply(GameTestHelper helper, int x, int y, int z, boolean on) {
        // Swapping back to stone rather than air keeps a block in the cell, so a torch standing on
        // it still has its support after the signal is removed.
        helper.setBlock(new BlockPos(x, y, z), (on ? Blocks.REDSTONE_BLOCK : Blocks.STONE).defaultBlockState());
    }

    /** 往这一格放一个带电的内嵌红石粉元件, 并通知网络和邻居。 */
    private static void inject(GameTestHelper helper, BlockPos pos, int power) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        Slot slot = new Slot(ComponentType.DUST);
        slot.power = power;
        // With a power of zero, injectedPower keeps whatever value a new Slot starts with, so only
        // a powered call marks the component as driven.
        if (power > 0) {
            slot.injectedPower = power;
        }
        // The slot is written before either notification below, so the network rebuild and the
        // neighbour updates already see the new component.
        store.getOrCreate(pos).setSlot(slot);
        store.markDirty();
        // Marking the cell and its neighbours changed in the network, and then notifying
        // neighbouring blocks, is what makes a torch that reads this cell re-evaluate; without
        // these calls the store would change but nothing would react until some other update.
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
    }

    /** 清掉这一格的所有内嵌元件, 并通知网络和邻居。 */
    private static void clear(GameTestHelper helper, BlockPos pos) {
        ServerLevel level = helper.getLevel();
        // Removes every stored component at the cell, then sends the same two notifications as
        // inject so readers see the input disappear.
        InnerRedstoneStore.get(level).forgetAll(pos);
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, pos);
        InnerRedstoneInteraction.notifyNeighbours(level, pos);
    }

    private static boolean lit(GameTestHelper helper, BlockPos pos) {
        // getValue throws when the state has no LIT property, so this is only valid at a position
        // that currently holds a sync torch block.
        return helper.getLevel().getBlockState(pos).getValue(SyncTorchBlock.LIT);
    }

    /**
     * 逐面核对火把方块的回答: 亮着时按 SyncTorchRule.emitsOn 该输出的面答 15, 其余答 0。
     */
    private static void assertTorchAnswers(GameTestHelper helper, BlockPos pos, boolean lit) {
        ServerLevel level = helper.getLevel();
        BlockState state = level.getBlockState(pos);
        // Bit mask of the faces that currently have input, as the store records it;
        // SyncTorchRule.emitsOn uses it together with the attachment face to decide which faces
        // output.
        byte inputs = InnerRedstoneStore.get(level).syncTorchInputsAt(pos);
        Direction facing = state.getValue(SyncTorchBlock.FACING);
        for (Direction side : Direction.values()) {
            // getSignal is asked with the side the query comes from, so the face that would emit
            // is the opposite one: a query with UP checks the torch's DOWN face.
            Direction emitting = side.getOpposite();
            // When the torch is unlit, every face is expected to answer 0. When it is lit, a face
            // gets 15 only if emitsOn accepts it for this input mask and facing, so a lit torch
            // can still answer 0 on some faces.
            int expected = lit && SyncTorchRule.emitsOn(inputs, facing, emitting) ? 15 : 0;
            int answer = state.getSignal(level, pos, side);
            helper.assertTrue(answer == expected,
                    "方向 " + side + " 应当答 " + expected + ", 实际 " + answer
                    + " (有输入的面=" + inputs + ", 吸附面=" + facing + ")");
        }
    }

    /** 两支必须同为期望的亮灭状态。 */
    private static void assertTogether(GameTestHelper helper, BlockPos first, BlockPos second, boolean expected) {
        // Both torches are read first and compared together, so the failure message shows the pair
        // even when only one of them is wrong.
        boolean firstLit = lit(helper, first);
        boolean secondLit = lit(helper, second);
        helper.assertTrue(firstLit == expected && secondLit == expected,
                "同一频道的两支应当同为 " + expected + ", 实际 " + firstLit + " / " + secondLit);
    }

    /** 测试用的假玩家 - 发给它的提示消息直接丢掉。 */
    private static ServerPlayer tunerPlayer(ServerLevel level) {
        // A random profile id keeps each fake player distinct; the anonymous subclass drops chat
        // and action-bar messages by overriding displayClientMessage with an empty body.
        return new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-tuner"),
                ClientInformation.createDefault()) {
            @Override
            public void displayClientMessage(Component message, boolean actionBar) {
            }
        };
    }

    // ====================================================================
    // 模块一: 放下 - 新火把是灭的, 有表项但没有频道
    // ====================================================================

    @GameTest(template = "empty")
    public void aFreshTorchIsOutAndAnswersNowhere(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        stone(helper, 2, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);
        BlockState state = level.getBlockState(pos);

        helper.assertTrue(state.getBlock() instanceof SyncTorchBlock, "放下的必须是一支同步火把");
        helper.assertTrue(state.getValue(SyncTorchBlock.FACING) == Direction.DOWN, "立在地上: 吸附面朝下");
        helper.assertFalse(state.getValue(SyncTorchBlock.LIT), "放下时是灭的 - 这是它的默认值, 不是组的答案");

        // The placement itself must have created the store row, because the test never writes one;
        // a channel value of 0 is how the store represents a torch that has no channel.
        helper.assertTrue(store.hasSyncTorch(pos), "放下就有一行: 组 pass 靠这张表找到这一支");
        helper.assertTrue(store.syncTorchChannelAt(pos) == 0, "而那一行是'有火把, 没频道'");

        // level.getSignal is queried from all six directions, so a single face leaking 15 while
        // the torch is unlit fails here.
        for (Direction side : Direction.values()) {
            helper.assertTrue(level.getSignal(pos, side) == 0,
                    "灭着的火把对 " + side + " 的问句必须答 0, 实际 " + level.getSignal(pos, side));
        }

        helper.succeed();
    }

    // ====================================================================
    // 模块二: 单支 - 没绑频道的火把只跟着自己的输入亮灭
    // ====================================================================

    @GameTest(template = "empty")
    public void oneUnboundTorchFollowsItsOwnInput(GameTestHelper helper) {
        stone(helper, 2, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);

        helper.assertFalse(lit(helper, pos), "先灭着");
        helper.assertTrue(InnerRedstoneStore.get(helper.getLevel()).syncTorchChannelAt(pos) == 0,
                "新放的这一支是没绑频道的: 它自成一个组, 只看自己的输入");

        // Each thenExecuteAfter delay counts from the previous step, so every check runs two ticks
        // after the block change just before it.
        helper.startSequence()
                .thenExecuteAfter(2, () -> supply(helper, 2, 0, 2, true))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, pos), "吸附面有信号 (红石块 15) 就要亮");
                    // A lit torch is checked face by face, not only through LIT, so an output on a
                    // face that emitsOn rejects is caught as well.
                    assertTorchAnswers(helper, pos, true);
                })
                .thenExecuteAfter(2, () -> supply(helper, 2, 0, 2, false))
                .thenExecuteAfter(2, () -> {
                    helper.assertFalse(lit(helper, pos), "信号撤掉就要灭");
                    assertTorchAnswers(helper, pos, false);
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块三: 同组联动 - 同频道的一支收到信号, 全组一起亮灭
    // ====================================================================

    @GameTest(template = "empty")
    public void twoTorchesOnOneChannelChangeTogether(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        stone(helper, 1, 0, 2);
        stone(helper, 3, 0, 2);
        BlockPos first = torch(helper, 1, 1, 2);
        BlockPos second = torch(helper, 3, 1, 2);

        // The channel number comes from SyncGroups rather than being chosen here, so the test does
        // not depend on how numbers are allocated; isChannel confirms the value is not the 0 that
        // means no channel.
        int channel = SyncGroups.newChannel(level);
        helper.assertTrue(SyncTorchRule.isChannel(channel), "发下来的必须是一个真频道号, 实际 " + channel);
        SyncGroups.join(level, first, channel);
        SyncGroups.join(level, second, channel);
        helper.assertTrue(store.syncTorchChannelAt(first) == channel
                        && store.syncTorchChannelAt(second) == channel,
                "两根都要落在这个频道上, 实际 " + store.syncTorchChannelAt(first)
                        + " / " + store.syncTorchChannelAt(second));

        // Each state is checked twice, one tick apart, so a group that flickers back after one
        // tick fails the second check.
        helper.startSequence()
                .thenExecuteAfter(2, () -> supply(helper, 1, 0, 2, true))
                .thenExecuteAfter(2, () -> assertTogether(helper, first, second, true))
                .thenExecuteAfter(1, () -> assertTogether(helper, first, second, true))
                .thenExecuteAfter(2, () -> supply(helper, 1, 0, 2, false))
                .thenExecuteAfter(2, () -> assertTogether(helper, first, second, false))
                .thenExecuteAfter(1, () -> assertTogether(helper, first, second, false))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void fourTorchesOnOneChannelAllAnswer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        // 四支互不相邻, 中间隔着空气。
        stone(helper, 1, 0, 1);
        stone(helper, 3, 0, 1);
        stone(helper, 1, 0, 3);
        stone(helper, 3, 0, 3);
        BlockPos[] torches = {
                torch(helper, 1, 1, 1), torch(helper, 3, 1, 1),
                torch(helper, 1, 1, 3), torch(helper, 3, 1, 3),
        };

        int channel = SyncGroups.newChannel(level);
        for (BlockPos pos : torches) {
            SyncGroups.join(level, pos, channel);
        }

        // 只给第二根信号, 其它三根没有输入。
        helper.startSequence()
                .thenExecuteAfter(2, () -> supply(helper, 3, 0, 1, true))
                .thenExecuteAfter(2, () -> {
                    // The loop checks every member, including the three with no input of their
                    // own, so lighting must come from the group and not from adjacency.
                    for (int i = 0; i < torches.length; i++) {
                        helper.assertTrue(lit(helper, torches[i]), "第 " + (i + 1) + " 根必须跟着亮 (信号给的是第二根), 实际灭着");
                        assertTorchAnswers(helper, torches[i], true);
                    }
                    // Only the last torch's channel is rechecked; the first three were joined in
                    // the same loop.
                    helper.assertTrue(store.syncTorchChannelAt(torches[3]) == channel, "四根在同一个频道上");
                })
                .thenExecuteAfter(2, () -> supply(helper, 3, 0, 1, false))
                .thenExecuteAfter(2, () -> {
                    for (BlockPos pos : torches) {
                        helper.assertFalse(lit(helper, pos), "信号撤掉, 四根一起灭");
                    }
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块四: 不串号 - 没绑定的火把不会彼此相连
    // ====================================================================

    @GameTest(template = "empty")
    public void twoUnboundTorchesDoNotLink(GameTestHelper helper) {
        InnerRedstoneStore store = InnerRedstoneStore.get(helper.getLevel());
        stone(helper, 1, 0, 2);
        stone(helper, 3, 0, 2);
        BlockPos first = torch(helper, 1, 1, 2);
        BlockPos second = torch(helper, 3, 1, 2);

        // Both rows must read 0, the unbound value; if they shared 0 as a real group, powering one
        // torch would light the other, which the next check rules out.
        helper.assertTrue(store.syncTorchChannelAt(first) == 0
                        && store.syncTorchChannelAt(second) == 0,
                "两支都不绑: 都是 0, 也就是'有火把但没频道'");

        helper.startSequence()
                .thenExecuteAfter(2, () -> supply(helper, 1, 0, 2, true))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, first), "收到信号的那一支亮");
                    helper.assertFalse(lit(helper, second), "没收到的那一支必须还是灭的 - 未绑定不是'一组'");
                    // The unpowered torch is checked face by face as well, so it must not output
                    // on any side even while its neighbour is lit.
                    assertTorchAnswers(helper, second, false);
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块五: 推动与内嵌 - 被活塞推走的内嵌火把带着频道走, 内嵌火把也会亮
    // ====================================================================

    @GameTest(template = "empty")
    public void aPushedHostKeepsItsChannelAndStaysInTheGroup(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        // 朝东的活塞, 准备把 (1,1,1) 这一格推到 (2,1,1)。
        helper.setBlock(new BlockPos(0, 1, 1), Blocks.PISTON.defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.EAST));
        stone(helper, 1, 1, 1);
        BlockPos host = at(helper, 1, 1, 1);
        BlockPos landed = at(helper, 2, 1, 1);

        // 宿主方块里内嵌一支朝下吸附的同步火把。
        Slot slot = new Slot(ComponentType.SYNC_TORCH);
        slot.facing = Direction.DOWN;
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        // 同频道的参照火把, 用来给组送信号。
        stone(helper, 4, 0, 3);
        BlockPos reference = torch(helper, 4, 1, 3);

        int channel = SyncGroups.newChannel(level);
        // Joining uses the host's position even though no torch block stands there, which shows
        // SyncGroups accepts a cell that holds a stored torch.
        SyncGroups.join(level, host, channel);
        SyncGroups.join(level, reference, channel);

        // slotAt returns null for a cell with no component, which the message handles before
        // reading syncGroup.
        Slot before = store.slotAt(host);
        helper.assertTrue(before != null && before.type == ComponentType.SYNC_TORCH && before.syncGroup == channel,
                "内嵌那一支先要真在这个频道上, 实际 "
                        + (before == null ? "没有元件" : Integer.toString(before.syncGroup)));

        helper.startSequence()
                // 活塞旁放红石块, 让它伸出去推走宿主方块。
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(0, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(PUSH, () -> {
                    // The move is confirmed first, so a later failure points at the store not
                    // following the block and not at the push itself.
                    helper.assertTrue(level.getBlockState(landed).is(Blocks.STONE),
                            "先说清楚: 这一推本身要成立, 落点上现在是 " + level.getBlockState(landed).getBlock());

                    helper.assertTrue(store.slotAt(host) == null,
                            "元件必须跟着方块离开旧格 " + host.toShortString());
                    Slot moved = store.slotAt(landed);
                    helper.assertTrue(moved != null && moved.type == ComponentType.SYNC_TORCH,
                            "落点上要有同一个元件, 实际 " + (moved == null ? "空的" : moved.type.name()));
                    // moved is dereferenced without a null check because the assertion above
                    // throws when it fails, so this line only runs when moved exists.
                    helper.assertTrue(moved.syncGroup == channel,
                            "频道要原样带过去, 期望 " + channel + ", 实际 " + moved.syncGroup);
                })
                // 参照火把通电后, 被推走的那一支也要跟着亮。
                .thenExecuteAfter(2, () -> supply(helper, 4, 0, 3, true))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, reference), "参照那一支收到信号就亮");

                    Slot moved = store.slotAt(landed);
                    // The stored torch has no LIT property, so its lit state is read as slot power
                    // 15 at the landing cell.
                    helper.assertTrue(moved != null && moved.power == 15,
                            "被推走的那一支也要亮起来 (slot.power == 15), 实际 "
                                    + (moved == null ? "没有元件" : Integer.toString(moved.power)));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void theStoredTorchLightsAndItsHostSaysSo(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        stone(helper, 2, 0, 2);
        stone(helper, 2, 1, 2);
        BlockPos host = at(helper, 2, 1, 2);
        BlockPos support = at(helper, 2, 0, 2);

        // Facing DOWN makes the stone below, at (2,0,2), the stored torch's attachment face, which
        // is why the powered dust is injected there.
        Slot slot = new Slot(ComponentType.SYNC_TORCH);
        slot.facing = Direction.DOWN;
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();

        // 吸附面那一格注入一支带电的内嵌粉, 内嵌火把就有了输入。
        helper.startSequence()
                .thenExecuteAfter(2, () -> inject(helper, support, 15))
                .thenExecuteAfter(2, () -> {
                    Slot after = store.slotAt(host);
                    helper.assertTrue(after != null && after.type == ComponentType.SYNC_TORCH, "元件还在那里");
                    helper.assertTrue(after.power == 15,
                            "方块里那一支也要亮 (slot.power == 15), 实际 " + after.power);

                    // 宿主方块替内嵌火把回答各个方向的问句
                    for (Direction side : Direction.values()) {
                        Direction emitting = side.getOpposite();
                        int expected = SyncTorchRule.emitsOn(slot.syncInputs, slot.facing, emitting) ? 15 : 0;
                        int answer = level.getSignal(host, side);
                        helper.assertTrue(answer == expected,
                                "宿主对方向 " + side + " 应当答 " + expected + ", 实际 " + answer
                                        + " (掩码 " + slot.syncInputs + ")");
                    }
                })
                .thenExecuteAfter(2, () -> clear(helper, support))
                .thenExecuteAfter(2, () -> {
                    Slot after = store.slotAt(host);
                    helper.assertTrue(after != null && after.power == 0,
                            "输入没了就是 0, 实际 " + (after == null ? "没有元件" : after.power));
                    for (Direction side : Direction.values()) {
                        // Once the stored torch is off, the host must answer 0 from every
                        // direction, including faces that were 15 while it was lit.
                        helper.assertTrue(level.getSignal(host, side) == 0,
                                "灭着的内嵌火把不答任何方向, " + side + " 答了 " + level.getSignal(host, side));
                    }
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块六: 调频器 - 绑定、选中、清除频道
    // ====================================================================

    @GameTest(template = "empty")
    public void theTunerBindsTwoTorchesIntoOneChannel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        InnerRedstoneStore store = InnerRedstoneStore.get(level);

        stone(helper, 1, 0, 1);
        stone(helper, 3, 0, 1);
        BlockPos first = torch(helper, 1, 1, 1);
        BlockPos second = torch(helper, 3, 1, 1);

        // The tuner is placed in the main hand of the fake player, and every use below passes that
        // same hand.
        ServerPlayer player = tunerPlayer(level);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(RCRegistry.FREQUENCY_TUNER_ITEM.get()));

        // 手里没有频道, 对着没有频道的一支右键 = 开一个新频道并绑上。
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, first),
                "对着一支同步火把右键, 这一下必须是调频器的事");
        int channel = store.syncTorchChannelAt(first);
        helper.assertTrue(SyncTorchRule.isChannel(channel), "它要被绑进一个真频道, 实际 " + channel);
        // channelOf reads the channel stored on the item stack and returns null when none is held,
        // which the clearing steps rely on.
        TunerRule.Channel held = FrequencyTunerItem.channelOf(player.getItemInHand(InteractionHand.MAIN_HAND));
        helper.assertTrue(held != null && held.number() == channel,
                "手里那个号码就是它被绑上的那一个, 实际 "
                        + (held == null ? "没有频道" : Integer.valueOf(held.number())));

        // 再点第二支: 绑进手里的同一个频道。
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, second), "第二支也一样");
        helper.assertTrue(store.syncTorchChannelAt(second) == channel,
                "两次右键要绑进同一个频道, 实际 " + store.syncTorchChannelAt(second) + " vs " + channel);

        // 不是火把的位置: 不潜行时不处理这一下。
        helper.assertFalse(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, at(helper, 4, 2, 4)),
                "不是同步火把的位置不能被这一下吞掉 - 否则它就会挡住放置和开箱子");

        // 潜行右击不是火把的位置 = 清空手里的频道。
        player.setShiftKeyDown(true);
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, at(helper, 4, 2, 4)),
                "潜行右击一个不是火把的位置, 这一下是调频器的事 - 清空手里的频道");
        helper.assertTrue(FrequencyTunerItem.channelOf(player.getItemInHand(InteractionHand.MAIN_HAND)) == null,
                "清空之后手里就没有频道了");

        // 手里已经没有频道时, 清空不处理这一下。
        helper.assertFalse(FrequencyTunerItem.clear(level, player, InteractionHand.MAIN_HAND),
                "手里没有频道时, 这一次点击不能被吞掉");
        player.setShiftKeyDown(false);

        // 空手对着已有频道的火把右键 = 把它的频道选到手里, 火把本身不变。
        int bound = store.syncTorchChannelAt(second);
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, second),
                "对着已经有频道的火把右键, 这一下是调频器的事");
        TunerRule.Channel adopted = FrequencyTunerItem.channelOf(player.getItemInHand(InteractionHand.MAIN_HAND));
        helper.assertTrue(adopted != null && adopted.number() == bound,
                "手里选中的必须是它原来那一个频道, 实际 "
                        + (adopted == null ? "没有" : adopted.number()) + " vs " + bound);
        helper.assertTrue(store.syncTorchChannelAt(second) == bound, "而且在它身上不该有任何改动");

        // 潜行点一支已经绑定的: 清掉它的频道。
        player.setShiftKeyDown(true);
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, second),
                "Shift+右键对着有频道的火把 = 清掉它的频道");
        helper.assertTrue(store.syncTorchChannelAt(second) == 0,
                "它应当退回没有频道, 实际 " + store.syncTorchChannelAt(second));
        helper.assertTrue(store.syncTorchChannelAt(first) == channel, "另一支不许被牵连");
        helper.assertTrue(FrequencyTunerItem.channelOf(player.getItemInHand(InteractionHand.MAIN_HAND)) != null,
                "清掉的是那支火把的频道, 手里的频道不动");

        // 潜行点一支没有频道的: 这一下仍由调频器处理, 手里的频道不变。
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, second),
                "对着没有频道的火把潜行右键, 这次点击仍然是调频器的 (否则它会去放置手里的东西)");
        helper.assertTrue(FrequencyTunerItem.channelOf(player.getItemInHand(InteractionHand.MAIN_HAND)) != null,
                "它没有频道可清, 手里的频道必须原样留着");
        player.setShiftKeyDown(false);

        // 再右键一次把它绑回手里的频道。
        helper.assertTrue(FrequencyTunerItem.use(level, player, InteractionHand.MAIN_HAND, second), "再右键一次就把它绑回手里的频道");
        helper.assertTrue(store.syncTorchChannelAt(second) == channel,
                "回到原来那一组, 实际 " + store.syncTorchChannelAt(second));

        // 绑回之后两支一起亮。
        helper.startSequence()
                .thenExecuteAfter(2, () -> supply(helper, 1, 0, 1, true))
                .thenExecuteAfter(2, () -> assertTogether(helper, first, second, true))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void aimingAtATorchNeverClearsTheChannelInHand(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        stone(helper, 2, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);

        ServerPlayer player = tunerPlayer(level);
        ItemStack tuner = new ItemStack(RCRegistry.FREQUENCY_TUNER_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, tuner);
        // The held channel is set directly with number 7 and a dimension id, without binding any
        // torch, so the player starts out holding a channel.
        FrequencyTunerItem.setChannel(tuner, new TunerRule.Channel(7, "minecraft:overworld"));

        // 准星指着火把时, 潜行右击不能清手里的频道。
        player.setShiftKeyDown(true);
        // The player stands two blocks south of the torch's centre, faces north (yaw 180) and
        // looks 35 degrees down, so the look ray points at the torch.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        player.setYRot(180f);
        player.setXRot(35f);
        // clear checks the player's look as well as the sneaking state: aiming at a torch makes it
        // return false and keep the channel.
        helper.assertFalse(FrequencyTunerItem.clear(level, player, InteractionHand.MAIN_HAND),
                "准星指着火把: 这一下属于那支火把, 不能拿来清手里的频道");
        helper.assertTrue(FrequencyTunerItem.channelOf(tuner) != null, "手里的频道要原样留着");

        // 抬头看向空气, 潜行右击才清它。
        player.setXRot(-90f);
        helper.assertTrue(FrequencyTunerItem.clear(level, player, InteractionHand.MAIN_HAND),
                "准星指着空气时, 潜行右键仍然是清空手里的频道");
        helper.assertTrue(FrequencyTunerItem.channelOf(tuner) == null, "这一次才该被清掉");

        helper.succeed();
    }

    // ====================================================================
    // 模块七: 侧面的红石块也算输入
    // ====================================================================

    @GameTest(template = "empty")
    public void aRedstoneBlockBesideItLightsIt(GameTestHelper helper) {
        stone(helper, 2, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);
        // The cell south of the torch starts as stone, then becomes a redstone block that powers
        // the torch from the side rather than from its support.
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.assertFalse(lit(helper, pos), "先灭着"))
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(2, 1, 3), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    ServerLevel world = helper.getLevel();
                    BlockState redstone = world.getBlockState(at(helper, 2, 1, 3));
                    helper.assertTrue(!redstone.isRedstoneConductor(world, at(helper, 2, 1, 3)),
                            "红石块<b>不是</b>红石导体 (vanilla: 它不传导强信号) - 所以它必须靠纯源那一路才听得见");
                    // The redstone block answers 15 to a SOUTH query. That is the value the torch
                    // must pick up as a direct source, since the block does not conduct.
                    helper.assertTrue(world.getSignal(at(helper, 2, 1, 3), Direction.SOUTH) == 15,
                            "红石块对 SOUTH 应当答 15, 实际 " + world.getSignal(at(helper, 2, 1, 3), Direction.SOUTH));
                    helper.assertTrue(lit(helper, pos), "红石块在侧面也算输入: 任意一面都能点亮");
                    assertTorchAnswers(helper, pos, true);
                })
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // Going dark after the block is removed shows the torch does not count its own
                    // output, reflected by a neighbour, as input.
                    helper.assertFalse(lit(helper, pos), "红石块拿走就该灭 - 不然就是把自家输出读回来了");
                    assertTorchAnswers(helper, pos, false);
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块八: 不自锁 - 火把不能把自己或同组的输出当成输入读回来
    // ====================================================================

    @GameTest(template = "empty")
    public void twoAdjacentGroupMembersDoNotLatchOn(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // 两支紧挨着、同一频道, 都没有外部输入。
        stone(helper, 1, 0, 1);
        stone(helper, 2, 0, 1);
        BlockPos first = torch(helper, 1, 1, 1);
        BlockPos second = torch(helper, 2, 1, 1);

        int channel = SyncGroups.newChannel(level);
        SyncGroups.join(level, first, channel);
        SyncGroups.join(level, second, channel);

        // There is no external input at all. The group is checked at three separate times so that
        // a pair that lights each other later still fails.
        helper.startSequence()
                .thenExecuteAfter(2, () -> assertTogether(helper, first, second, false))
                .thenExecuteAfter(2, () -> assertTogether(helper, first, second, false))
                .thenExecuteAfter(2, () -> helper.assertFalse(lit(helper, second),
                        "紧挨着的同组火把不许把彼此点亮 - 那会亮一次就再也熄不掉"))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void dustBesideTheSupportLightsItAndDoesNotLatch(GameTestHelper helper) {
        // The stone at (2,1,2) is the block the torch stands on. The dust at (3,1,2) beside it can
        // only reach the torch by powering that block.
        stone(helper, 2, 1, 2);  // 吸附面方块
        stone(helper, 3, 0, 2);  // 粉脚下
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());
        stone(helper, 4, 0, 2);  // 信号开关脚下
        // The cell at (4,1,2) is the switch. It starts as stone and is later swapped for a
        // redstone block to power the dust from the far side.
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState());

        // 火把立在吸附面方块上面, 粉在吸附面方块旁边。
        BlockPos pos = torch(helper, 2, 2, 2);

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.assertFalse(lit(helper, pos), "先灭着"))
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, pos), "粉把电送进吸附面那块方块, 这一支要亮");
                    assertTorchAnswers(helper, pos, true);
                })
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // If the torch stays lit after the switch is off, it is counting, as input,
                    // power in the dust that it put there itself.
                    helper.assertFalse(lit(helper, pos),
                            "粉没电了就该灭 - 还亮着就是把粉里的'我们自己那一份'读回来了(自锁)");
                    assertTorchAnswers(helper, pos, false);
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public void dustAimingAtTheTorchLightsItAndDoesNotLatch(GameTestHelper helper) {
        stone(helper, 2, 0, 2);
        stone(helper, 3, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);

        // 火把旁边的粉, 由更远处的开关供电。
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());

        stone(helper, 4, 0, 2);
        helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> helper.assertFalse(lit(helper, pos), "先灭着"))
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, pos), "对着火把本身的粉也是输入");
                    assertTorchAnswers(helper, pos, true);
                })
                .thenExecuteAfter(2, () -> helper.setBlock(new BlockPos(4, 1, 2), Blocks.STONE.defaultBlockState()))
                .thenExecuteAfter(2, () -> {
                    // As in the support-side case, a torch still lit here has read its own output
                    // back through the dust.
                    helper.assertFalse(lit(helper, pos),
                            "粉没电了就该灭 - 还亮着说明我们把自家输出读回来了(自锁)");
                    assertTorchAnswers(helper, pos, false);
                })
                .thenSucceed();
    }

    // ====================================================================
    // 模块九: 火把驱动旁边的粉, 熄灭后一起变暗
    // ====================================================================

    @GameTest(template = "empty")
    public void theDustBesideTheTorchLightsUpAndBothGoDark(GameTestHelper helper) {
        helper.getLevel();

        // 火把立在脚下方块上, 旁边一根粉。
        stone(helper, 2, 0, 2);
        stone(helper, 3, 0, 2);
        BlockPos pos = torch(helper, 2, 1, 2);
        // The dust position is absolute because dustPower reads the level directly.
        BlockPos dust = at(helper, 3, 1, 2);
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.REDSTONE_WIRE.defaultBlockState());

        helper.startSequence()
                .thenExecuteAfter(2, () -> {
                    helper.assertFalse(lit(helper, pos), "先灭着");
                    helper.assertTrue(dustPower(helper, dust) == 0, "粉也没电");
                })
                .thenExecuteAfter(2, () -> supply(helper, 2, 0, 2, true))
                .thenExecuteAfter(2, () -> {
                    helper.assertTrue(lit(helper, pos), "脚下那块通电, 火把要亮");
                    // A lit torch must also push power into the neighbouring dust when it turns
                    // on, not only report it when queried.
                    helper.assertTrue(dustPower(helper, dust) > 0, "旁边那根粉也要跟着亮 (实际 "
                            + dustPower(helper, dust) + ") - 不亮就是亮起时没通知到邻居");
                })
                .thenExecuteAfter(2, () -> supply(helper, 2, 0, 2, false))
                .thenExecuteAfter(2, () -> {
                    // After the support loses power, the dust still holds some power from the
                    // torch. If the torch took that as input, the torch and dust would keep each
                    // other on.
                    helper.assertFalse(lit(helper, pos),
                            "脚下的电撤掉, 火把要灭 - 还亮着就是把粉的读数当成输入了(自锁)");
                    helper.assertTrue(dustPower(helper, dust) == 0, "粉也要跟着灭, 实际 " + dustPower(helper, dust));
                })
                .thenSucceed();
    }

    /**
     * Returns 0 for any block that is not redstone wire, so a wire that was replaced or never
     * placed reads as unpowered and fails a "> 0" check instead of throwing.
     */
    private static int dustPower(GameTestHelper helper, BlockPos pos) {
        BlockState state = helper.getLevel().getBlockState(pos);
        return state.getBlock() instanceof RedStoneWireBlock
                ? state.getValue(RedStoneWireBlock.POWER) : 0;
    }

    // ====================================================================
    // 模块十: 还号 - 没人再用的频道号会被再次发出
    // ====================================================================

    @GameTest(template = "empty")
    public void aFreedChannelNumberIsHandedOutAgain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        stone(helper, 1, 0, 1);
        stone(helper, 3, 0, 1);
        BlockPos first = torch(helper, 1, 1, 1);
        BlockPos second = torch(helper, 3, 1, 1);

        int channel = SyncGroups.newChannel(level);
        SyncGroups.join(level, first, channel);
        SyncGroups.join(level, second, channel);

        // 还有火把占着这个号, 下一次发号不能再发它。
        helper.assertTrue(SyncGroups.newChannel(level) != channel,
                "还有人在用的号码不能再发出去一次");

        // 两支都离开之后, 下一次发号应当收回这个号。
        SyncGroups.leave(level, first);
        SyncGroups.leave(level, second);
        int reissued = SyncGroups.newChannel(level);
        helper.assertTrue(reissued == channel,
                "一组人走光之后, 那个号码应当被下一次发号收回来 - 否则号码只会越堆越大, 实际 " + reissued);

        helper.succeed();
    }
}
