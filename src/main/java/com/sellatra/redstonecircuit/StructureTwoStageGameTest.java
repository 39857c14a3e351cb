/*
 * Game tests for the structure controller's press sequence: a press shows a border, a later press
 * confirms it, and only a press after confirmation changes the world. Each test places a
 * controller block, sets mode, tier and preview region on its block entity, and drives it through
 * StructurePreviews.press. It then checks three views of the same state: the returned step, the
 * controller's previewing, armed and pending state, and the snapshot entry a client draws.
 * confirmThenApply bundles the arm-then-apply pair that every successful operation in these tests
 * goes through. The cases cover edits after confirmation, oversized and self-covering regions,
 * what a capture carries, delayed release, and how a preview ends on break, mode change and
 * reload.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.network.StructurePreviews;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * 结构模块的两阶段操作:先显示一个区域,确认之后才能动世界.
 *
 * <p>所以这里锁的不是"显示得对不对":<strong>被拿走的区域是被显示过的区域</strong>.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureTwoStageGameTest {

    /**
     * Returns the block entity at pos as a controller. If anything else is there, helper.fail
     * throws, so the final throw only satisfies the compiler.
     */
    private static RedstoneStructureBlockEntity controllerAt(GameTestHelper helper, BlockPos pos) {
        if (helper.getLevel().getBlockEntity(pos) instanceof RedstoneStructureBlockEntity controller) {
            return controller;
        }
        helper.fail("no controller block entity at " + pos.toShortString());
        throw new IllegalStateException("unreachable");
    }

    /** 客户端画的就是这份列表——这里读到的,和它读到的是同一份. */
    @Nullable
    private static StructurePreviews.Entry borderOf(ServerLevel level, BlockPos controller) {
        // Scans the level's published preview list and returns the first entry for this
        // controller. Null means no border is published, which tests assert after success and
        // teardown.
        for (StructurePreviews.Entry entry : StructurePreviews.snapshot(level)) {
            if (entry.controller().equals(controller)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 造一个处在指定模式、显示着指定区域的控制器.
     */
    private static RedstoneStructureBlockEntity preparedController(GameTestHelper helper, BlockPos pos,
                                                                   PreviewRegion region,
                                                                   RedstoneStructureBlockEntity.Mode mode) {
        ServerLevel level = helper.getLevel();
        // Flag 3 notifies neighbours and sends the change to clients. The controller entity is
        // fetched right after.
        level.setBlock(pos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        RedstoneStructureBlockEntity controller = controllerAt(helper, pos);
        // Mode is set before the region because the break-or-switch test shows that changing mode
        // ends a preview. Setting mode afterwards would drop the region just set.
        controller.setMode(mode);
        // Every prepared controller uses the CUT tier, like the hand-built controller in the first
        // test.
        controller.setTier(RedstoneStructureBlockEntity.Tier.CUT);
        // A region given here leaves the controller already previewing, so the tests expect its
        // first press to arm rather than show.
        controller.setPreview(region);
        return controller;
    }

    /** 从 first 起沿 x 铺 length 格石头地面,上面放红石线. */
    private static void floorAndWire(ServerLevel level, BlockPos first, int length) {
        // For length 3 this lays x offsets 0, 1 and 2. Each wire gets a stone block under it to
        // stand on.
        for (int x = 0; x < length; x++) {
            level.setBlock(first.offset(x, -1, 0), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(first.offset(x, 0, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
        }
    }

    /** 把"确认"和"动手"的两次按下并在一起——动手之前必须有人确认过. */
    private static void confirmThenApply(GameTestHelper helper, ServerLevel level, BlockPos controllerPos, String what) {
        // Assumes a border is already up and unconfirmed: this first press must only arm it.
        StructurePreviews.Result armed = StructurePreviews.press(level, null, controllerPos);
        helper.assertTrue(armed.step() == StructurePreviews.Step.ARMED,
                "confirming " + what + " must not do it yet, got " + armed.step() + ": " + armed.message());
        // Also checks the published entry, so a border that clients still see as unconfirmed fails
        // here.
        StructurePreviews.Entry border = borderOf(level, controllerPos);
        helper.assertTrue(border != null && border.armed(),
                "and the border a client is drawing must say so: " + border);
        // The press on an armed preview is the only one expected to change the world.
        StructurePreviews.Result done = StructurePreviews.press(level, null, controllerPos);
        helper.assertTrue(done.step() == StructurePreviews.Step.APPLIED,
                "the confirmed operation must happen, got " + done.step() + ": " + done.message());
    }

    /** 第一次按下只显示一条未确认的边界,不动世界. */
    @GameTest(template = "empty")
    public void theFirstOperationPutsUpABorderAndNothingElse(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The controller sits at relative (1,2,1) and the wire starts two blocks east at (3,2,1).
        // A one-cell default region at the controller therefore never covers the wire.
        BlockPos controllerPos = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 3);

        // Built by hand with no preview region, unlike preparedController, so the controller
        // starts with nothing showing.
        level.setBlock(controllerPos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        RedstoneStructureBlockEntity controller = controllerAt(helper, controllerPos);
        controller.setMode(RedstoneStructureBlockEntity.Mode.CAPTURE);
        controller.setTier(RedstoneStructureBlockEntity.Tier.CUT);
        helper.assertTrue(!controller.isPreviewing(), "a fresh controller is showing nothing");

        // With no region set, the first press is expected to answer SHOWN, not ARMED.
        StructurePreviews.Result shown = StructurePreviews.press(level, null, controllerPos);
        helper.assertTrue(shown.step() == StructurePreviews.Step.SHOWN,
                "the first operation must only show a region, got " + shown.step() + ": " + shown.message());
        helper.assertTrue(controller.isPreviewing() && !controller.isPreviewArmed(),
                "the first operation leaves a border that is not confirmed");
        // 不给区域就是方块自己
        helper.assertTrue(controller.preview().size().equals(new Vec3i(1, 1, 1)),
                "with no region given, it starts at the block itself, as vanilla's structure block does");
        // 客户端画的是这条边界
        StructurePreviews.Entry border = borderOf(level, controllerPos);
        // The client-side entry must exist and read unconfirmed, matching the controller's own
        // flag.
        helper.assertTrue(border != null && !border.armed(),
                "and it must publish that border for clients to draw");

        // 边界不动世界: 这时候去看,里面还是线
        for (int x = 0; x < 3; x++) {
            // All three wire cells must survive a press that only shows.
            helper.assertTrue(level.getBlockState(first.offset(x, 0, 0)).is(Blocks.REDSTONE_WIRE),
                    "a border that is only being shown must not touch the world, and cell " + x + " is gone");
        }

        // of takes two inclusive corners. first to first+2 along x gives a 3x1x1 region, which the
        // pending size check below relies on.
        PreviewRegion region = PreviewRegion.of(first, first.offset(2, 0, 0));
        // The preview is still unarmed here. The check below guards that an edit never leaves it
        // armed.
        controller.setPreview(region);
        helper.assertTrue(!controller.isPreviewArmed(), "an edit must put the confirmation back");
        // 客户端画的就是这条边界
        helper.assertTrue(borderOf(level, controllerPos).region().equals(region),
                "and the border a client draws must be the edited one");

        // The region is already showing, so the first press arms and the second cuts.
        confirmThenApply(helper, level, controllerPos, "the region");
        // After the cut, every cell of the confirmed three-cell region must be air.
        for (int x = 0; x < 3; x++) {
            helper.assertTrue(level.getBlockState(first.offset(x, 0, 0)).isAir(),
                    "the cut takes the whole confirmed region, and cell " + x + " is still there");
        }
        // pending() holds the taken product, and its size must equal the region: 3x1x1.
        helper.assertTrue(controller.pending() != null
                        && controller.pending().size().equals(new Vec3i(3, 1, 1)),
                "the take fills the slot with exactly the region that was taken");
        // 成功才关,连边界一起
        helper.assertTrue(!controller.isPreviewing() && borderOf(level, controllerPos) == null,
                "and a successful operation ends the preview, border and all");
        // Success also requires the preview and its border to have ended.
        helper.succeed();
    }

    /** 拿走的是被显示的——确认之后再编辑,用的是最后一次显示的区域. */
    @GameTest(template = "empty")
    public void theRegionThatWasShownIsTheRegionThatIsTaken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controllerPos = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 3);
        // Starts with the full three-cell region already set, so the first press goes straight to
        // ARMED.
        RedstoneStructureBlockEntity controller = preparedController(helper, controllerPos,
                PreviewRegion.of(first, first.offset(2, 0, 0)),
                RedstoneStructureBlockEntity.Mode.CAPTURE);

        helper.assertTrue(StructurePreviews.press(level, null, controllerPos).step()
                        == StructurePreviews.Step.ARMED,
                "confirming the three-cell region");
        helper.assertTrue(controller.isPreviewArmed(), "and the controller agrees it is confirmed");

        // 编辑: 缩到一格. 确认必须回去
        controller.setPreview(PreviewRegion.one(first));
        // Shrinking to one cell after arming must disarm. Otherwise the next press would apply a
        // region the player never confirmed.
        helper.assertTrue(!controller.isPreviewArmed(), "editing the region must take the confirmation back");
        // 客户端画的就是编辑过的: 断言的不能只是一个字段,得是用户看得见的那条边界
        StructurePreviews.Entry border = borderOf(level, controllerPos);
        helper.assertTrue(border != null && !border.armed(),
                "and the border must stop reading as confirmed too, got " + border);
        // An edit alone leaves all three wires standing.
        for (int x = 0; x < 3; x++) {
            helper.assertTrue(level.getBlockState(first.offset(x, 0, 0)).is(Blocks.REDSTONE_WIRE),
                    "an edit is not an operation: it must not touch the world");
        }

        // Arms the one-cell region afresh, then applies it.
        confirmThenApply(helper, level, controllerPos, "the edited region");
        // 拿走的是缩过的那一格,其余两格的线还在
        helper.assertTrue(level.getBlockState(first).isAir(),
                "the edited region is what was taken");
        // Cells 1 and 2, which the edit dropped, keep their wire. Had the earlier armed region
        // been used, they would be air.
        helper.assertTrue(level.getBlockState(first.offset(1, 0, 0)).is(Blocks.REDSTONE_WIRE)
                        && level.getBlockState(first.offset(2, 0, 0)).is(Blocks.REDSTONE_WIRE),
                "and the cells the edit removed from the region are still there - "
                        + "the operation must use the rectangle that was shown, not an earlier one");
        // The slot is 1x1x1, the shrunk region, not the 3x1x1 region armed first.
        helper.assertTrue(controller.pending().size().equals(new Vec3i(1, 1, 1)),
                "and the slot describes one cell, got " + controller.pending().size());
        helper.succeed();
    }

    /** 超过限制的矩形在显示阶段就被拒绝,不用等到拿的时候. */
    @GameTest(template = "empty")
    public void aRegionThatCanNeverBeTakenSaysSoWhileItIsOnlyBeingShown(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controllerPos = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 1);
        // Size-based constructor with first as origin and 49 cells along x. Only one wire is laid,
        // so the refusal must come from the size, not from what the region contains.
        RedstoneStructureBlockEntity controller = preparedController(helper, controllerPos,
                // 49 格长的区域
                new PreviewRegion(first, new Vec3i(49, 1, 1)),
                RedstoneStructureBlockEntity.Mode.CAPTURE);

        // The refusal comes at the first press, before any arming, so the rule is applied while
        // the region is only shown.
        StructurePreviews.Result refused = StructurePreviews.press(level, null, controllerPos);
        helper.assertTrue(refused.step() == StructurePreviews.Step.REFUSED,
                "a 49-block region must be refused while it is only being previewed, so that "
                        + "a player is told before they commit to it, got " + refused.step() + ": " + refused.message());
        // The single wire at first must be untouched by the refusal.
        helper.assertTrue(level.getBlockState(first).is(Blocks.REDSTONE_WIRE),
                "and nothing happened");
        // 拒绝了,但边界还在: 玩家的下一步是改它
        helper.assertTrue(controller.isPreviewing(),
                "the border stays up: the player's next move is to edit it");

        // 改好再拿,必须真的拿起来
        controller.setPreview(PreviewRegion.one(first));
        // After shrinking to one cell, a full arm-and-apply must succeed, showing the refusal left
        // the controller usable.
        confirmThenApply(helper, level, controllerPos, "the edited, legal region");
        helper.assertTrue(controller.pending() != null, "and it is taken");
        helper.succeed();
    }

    /**
     * 区域盖住了控制器自己:可以显示和确认,但不能拿.
     */
    @GameTest(template = "empty")
    public void aRegionHoldingTheControllerItselfMayBeShownButNotTaken(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controllerPos = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 1);
        // PreviewRegion.one at the controller's own position makes the region contain the
        // controller block.
        RedstoneStructureBlockEntity controller = preparedController(helper, controllerPos,
                PreviewRegion.one(controllerPos), RedstoneStructureBlockEntity.Mode.CAPTURE);

        // 显示和确认是允许的
        helper.assertTrue(StructurePreviews.press(level, null, controllerPos).step()
                        == StructurePreviews.Step.ARMED,
                "the cell over the controller may still be confirmed and shown");

        // The second press, which would otherwise apply, must be refused.
        StructurePreviews.Result taken = StructurePreviews.press(level, null, controllerPos);
        helper.assertTrue(taken.step() == StructurePreviews.Step.REFUSED,
                "but taking it must be refused, got " + taken.step() + ": " + taken.message());
        // toShortString renders the coordinates comma-separated, and the refusal text must contain
        // exactly that position.
        helper.assertTrue(taken.message().contains(controllerPos.toShortString()),
                "and the refusal must name the block it is about, got " + taken.message());
        helper.assertTrue(level.getBlockState(controllerPos)
                        .is(RCRegistry.REDSTONE_STRUCTURE_BLOCK.get()),
                "the controller must still be there");
        // A refused apply must leave the slot null: no product is made.
        helper.assertTrue(controller.pending() == null,
                "and nothing may have been put in its slot");
        // 边界还在: 玩家的下一步是把它挪开,而不是重来
        helper.assertTrue(controller.isPreviewing(),
                "the preview stays up, because the player's next move is to move the region off this block");
        // first lies outside this region, so its wire shows the refusal touched nothing else.
        helper.assertTrue(level.getBlockState(first).is(Blocks.REDSTONE_WIRE),
                "and no other block was touched");

        // 挪开,就能拿
        controller.setPreview(PreviewRegion.of(first, first));
        // of(first, first) is a one-cell region beside the controller. After this edit,
        // confirmThenApply must arm it again before taking.
        confirmThenApply(helper, level, controllerPos, "the region beside the controller");
        helper.assertTrue(controller.pending() != null, "and now it is taken");
        helper.assertTrue(level.getBlockState(controllerPos)
                        .is(RCRegistry.REDSTONE_STRUCTURE_BLOCK.get()),
                "with the controller still standing");
        helper.succeed();
    }

    /** 捕获时控制器的手动面板和面表要跟着进结构. */
    @GameTest(template = "empty")
    public void aCaptureCarriesTheControllersPanelAndFaceTable(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos controllerPos = helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos cell = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, cell, 1);
        RedstoneStructureBlockEntity controller = preparedController(helper, controllerPos,
                PreviewRegion.one(cell), RedstoneStructureBlockEntity.Mode.CAPTURE);
        // Manual I/O mode, one face entry and one manual entry are set before capture, so the
        // product can be checked for both.
        controller.setIoMode(IoMode.MANUAL);
        // The EAST face set here is the one ActivationTable.entries is queried for below.
        controller.setFaceEntry(Direction.EAST, BlockPos.ZERO, 9);
        controller.setManualEntry("key.keyboard.g", BlockPos.ZERO, 7, "the panel's own label");

        // The region was set by preparedController, so one arm and one apply perform the capture.
        confirmThenApply(helper, level, controllerPos, "the region");
        StructureProductData product = controller.pending();
        helper.assertTrue(product != null, "the operation fills the slot");
        // Exactly one manual entry, with strength 7 and key key.keyboard.g as set. Its label is
        // not checked.
        helper.assertTrue(product.manual().size() == 1,
                "the panel must travel with a capture, got " + product.manual().size() + " entr(ies)");
        helper.assertTrue(product.manual().get(0).strength() == 7
                        && product.manual().get(0).key().equals("key.keyboard.g"),
                "and it must be the panel that was set up, got " + product.manual().get(0));
        // The face table carried into the product must hold one EAST entry.
        helper.assertTrue(ActivationTable.entries(product.faces(), Direction.EAST).size() == 1,
                "and so must the face table");
        helper.succeed();
    }

    /**
     * 释放预览: 显示时就要数出目标里挡路的方块,只有第二次按下之后才写入.
     */
    @GameTest(template = "empty")
    public void aReleasePreviewCountsWhatIsInTheWayAndOnlyTheSecondOperationWrites(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.absolutePos(new BlockPos(1, 2, 1));
        BlockPos source = helper.absolutePos(new BlockPos(8, 2, 1));
        level.setBlock(source.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(source, Blocks.REDSTONE_LAMP.defaultBlockState(), 3);
        // Captures the single cell from source to source, which holds a lamp. It calls
        // StructureCapture directly rather than going through a controller, with the default
        // payload limits.
        StructureCapture.Result captured = StructureCapture.capture(level,
                new StructureCapture.Request(source, source, IoMode.ACTIVATION_FACES,
                        "release preview", true, false, null),
                StructureCapture.Limits.of(PayloadLimits.DEFAULT));
        // When capture is not allowed, refusal() goes into the failure message.
        helper.assertTrue(captured.allowed(), "the test must be able to capture its own lamp: " + captured.refusal());
        StructurePayload payload = captured.captured().payload();
        try {
            // Adds the payload to the save's structure store, built with the configured limits. An
            // IOException fails the test.
            StructureWorldStore.of(level.getServer(), RCConfig.structurePayloadLimits()).add(payload);
        } catch (IOException failed) {
            helper.fail("the test could not write its structure to this save: " + failed);
        }

        // 目标格放一块石头挡路
        BlockPos target = helper.absolutePos(new BlockPos(3, 2, 1));
        level.setBlock(target.below(), Blocks.STONE.defaultBlockState(), 3);
        // The stone at target is the one block a release there would overwrite.
        level.setBlock(target, Blocks.STONE.defaultBlockState(), 3);

        // The release controller sits at (1,4,1), clear of both source and target.
        BlockPos releasePos = helper.absolutePos(new BlockPos(1, 4, 1));
        level.setBlock(releasePos, RCRegistry.REDSTONE_STRUCTURE_BLOCK.get().defaultBlockState(), 3);
        RedstoneStructureBlockEntity controller = controllerAt(helper, releasePos);
        controller.setMode(RedstoneStructureBlockEntity.Mode.RELEASE);
        // Fills the slot directly with a product built from the payload and the configured preview
        // byte and cell settings.
        controller.setPending(StructureProductData.of(payload,
                RCConfig.structurePreviewBytes(), RCConfig.structurePreviewCells()));

        // 显示: 区域默认就是将要写入的大小
        StructurePreviews.Result shown = StructurePreviews.press(level, null, releasePos);
        // With a pending product and no region set, the first press shows rather than arms.
        helper.assertTrue(shown.step() == StructurePreviews.Step.SHOWN,
                "the first operation shows, got " + shown.step() + ": " + shown.message());
        // The default release border takes the pending product's size, 1x1x1 here.
        helper.assertTrue(controller.isPreviewing()
                        && controller.preview().size().equals(controller.pending().size()),
                "and a release's border is the size of what would be written");

        // 挪到放了石头的格子上: 客户端画的计数必须跟着变,且这时候什么都没被写
        controller.setPreview(new PreviewRegion(target, controller.pending().size()));
        // Read after moving the border to target at the product's size, so the entry must reflect
        // the moved region.
        StructurePreviews.Entry border = borderOf(level, releasePos);
        helper.assertTrue(border != null && border.release(), "the border must read as a release");
        // The one-cell border covers target, where exactly one stone sits, so the count must be 1.
        helper.assertTrue(border.overwrite() == 1,
                "and must count the one block in the way before anything happens, got " + border.overwrite());
        helper.assertTrue(level.getBlockState(target).is(Blocks.STONE),
                "showing changes nothing");
        // Moving the border was an edit, so this press only arms.
        StructurePreviews.Result armed = StructurePreviews.press(level, null, releasePos);
        helper.assertTrue(armed.step() == StructurePreviews.Step.ARMED,
                "confirming the release must not do it yet, got " + armed.step() + ": " + armed.message());
        // Arming a release must still leave the stone in place.
        helper.assertTrue(level.getBlockState(target).is(Blocks.STONE),
                "confirming a release must not write into the target either");
        // The third press applies the release.
        helper.assertTrue(StructurePreviews.press(level, null, releasePos).step() == StructurePreviews.Step.APPLIED,
                "and the confirmed operation releases");
        // Applying consumes the pending product, leaving the slot null.
        helper.assertTrue(controller.pending() == null,
                "and 生效即消耗: the confirmed operation consumes the slot");
        // Preview and border both end at apply. The lamp check that follows polls each tick until
        // it holds or the test times out, because the release lands later.
        helper.assertTrue(!controller.isPreviewing() && borderOf(level, releasePos) == null,
                "and the preview ends with it");
        // 释放是延后的,但到点了就该到
        helper.startSequence()
                        .thenWaitUntil(() -> helper.assertTrue(
                                level.getBlockState(target).is(Blocks.REDSTONE_LAMP),
                                "the released block must arrive, and it is not there yet"))
                        .thenSucceed();
    }

    /**
     * 方块被拆了,或者换了模式,预览就必须跟着走.存档读回来区域还在,但不再是确认过的.
     */
    @GameTest(template = "empty")
    public void breakingOrSwitchingEndsAPreviewAndNothingElseDoes(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos first = helper.absolutePos(new BlockPos(3, 2, 1));
        floorAndWire(level, first, 2);
        // One two-cell region over both wires is shared by all three controllers below.
        PreviewRegion region = PreviewRegion.of(first, first.offset(1, 0, 0));

        // 拆掉: 边界不能比方块活得久
        BlockPos brokenPos = helper.absolutePos(new BlockPos(1, 2, 1));
        // The three controllers sit at (1,2,1), (1,4,1) and (1,6,1), so each case's border is
        // looked up separately.
        preparedController(helper, brokenPos, region, RedstoneStructureBlockEntity.Mode.CAPTURE);
        helper.assertTrue(borderOf(level, brokenPos) != null, "the border is up before the break");
        // destroyBlock with false drops nothing, and the published border must vanish with the
        // block.
        level.destroyBlock(brokenPos, false);
        helper.assertTrue(borderOf(level, brokenPos) == null,
                "breaking the controller must end its preview - a border for a block that is gone is a lie");
        // Ending the preview by breaking the controller must not cut the region.
        helper.assertTrue(level.getBlockState(first).is(Blocks.REDSTONE_WIRE),
                "and it must not take the region with it");

        // 换模式: 为"捕获"画的边界不再是那回事
        BlockPos switchedPos = helper.absolutePos(new BlockPos(1, 4, 1));
        RedstoneStructureBlockEntity switched = preparedController(helper, switchedPos, region,
                RedstoneStructureBlockEntity.Mode.CAPTURE);
        helper.assertTrue(switched.isPreviewing(), "the border is up before the switch");
        // Switching a previewing controller to RELEASE must clear both its flag and its border.
        switched.setMode(RedstoneStructureBlockEntity.Mode.RELEASE);
        helper.assertTrue(!switched.isPreviewing(),
                "switching the mode must end the preview: the border would otherwise be about the wrong job");
        helper.assertTrue(borderOf(level, switchedPos) == null, "and the border must go with it");
        helper.assertTrue(level.getBlockState(first).is(Blocks.REDSTONE_WIRE),
                "still nothing happened");

        // 方块实体要存的是区域: 关掉游戏不算一种结束预览的方式
        BlockPos reloadedPos = helper.absolutePos(new BlockPos(1, 6, 1));
        // Uses the same region as the two cases above, at its own position.
        RedstoneStructureBlockEntity reloaded = preparedController(helper, reloadedPos, region,
                RedstoneStructureBlockEntity.Mode.CAPTURE);
        // The region is already set, so this single press arms it. The result is not checked.
        StructurePreviews.press(level, null, reloadedPos);   // 这一回确认了
        // Serialises the entity's full NBT, as a save would.
        CompoundTag tag = reloaded.saveWithFullMetadata(level.registryAccess());
        // A new entity at the same position and state loads that tag, giving a save-and-load round
        // trip without restarting the world.
        RedstoneStructureBlockEntity copy = new RedstoneStructureBlockEntity(reloadedPos, reloaded.getBlockState());
        copy.loadWithComponents(tag, level.registryAccess());
        // The exact region must survive the round trip, not just the previewing flag.
        helper.assertTrue(copy.isPreviewing() && copy.preview().equals(region),
                "a preview must survive a save and a load - closing the game is not one of the ways it ends");
        // The armed state must not survive. The reloaded copy reads unconfirmed, so a press after
        // loading arms again instead of applying.
        helper.assertTrue(!copy.isPreviewArmed(),
                "and it comes back unconfirmed: one operation before a restart and one after it "
                        + "must not add up to an operation the player only asked for once");
        helper.succeed();
    }
}
