/*
 * Game tests that set a block placer in an empty structure, facing north, and check the world and
 * its nine slots afterwards. Each test drives the machine one way: directly through placeFrom,
 * through placeInto on a bare cell, through refreshCarried, or with a real redstone block beside
 * it. The helpers share one convention: positions are relative to the structure and are made
 * absolute through the helper before the level is touched. box, slot and stock are only valid
 * after setBlock has put the machine down. The delayed tests schedule checks at fixed tick marks,
 * so each check relies on the state left by the earlier ones.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.BlockPlacerBlock;
import com.sellatra.redstonecircuit.block.BlockPlacerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The placer, against the two properties it depends on: that what it places is
 * what a player would have placed (it asks vanilla to place it), and that
 * something it cannot place costs nothing.
 *
 * <p>Block items are the only item here, so a placement that fails must not take
 * the block away from the player.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class BlockPlacerGameTest {

    /**
     * This position is relative to the test structure, and every use converts it with absolutePos,
     * so the machine sits at the same spot wherever the framework places the structure.
     */
    private static final BlockPos PLACER = new BlockPos(3, 3, 3);

    /** The placer faces north: that is the direction it writes to. */
    private static final Direction OUT = Direction.NORTH;

    /**
     * Starts from the registered default state and changes only FACING, so every other property,
     * the latch included, keeps its registered default.
     */
    private static BlockState placer(Direction front) {
        return RCRegistry.BLOCK_PLACER.get().defaultBlockState()
                .setValue(BlockPlacerBlock.FACING, front);
    }

    /**
     * The assertTrue runs before the cast, so a cell that holds no placer fails the test with a
     * readable message instead of a ClassCastException.
     */
    private static BlockPlacerBlockEntity box(GameTestHelper helper) {
        BlockEntity entity = helper.getLevel().getBlockEntity(helper.absolutePos(PLACER));
        helper.assertTrue(entity instanceof BlockPlacerBlockEntity,
                "the machine has its nine-slot block entity");
        return (BlockPlacerBlockEntity) entity;
    }

    /**
     * Besides writing the block, this notifies the neighbours of the new position; the signal
     * tests use it, not setBlock alone, to add or remove the redstone block that powers the
     * machine.
     */
    private static void place(GameTestHelper helper, BlockPos relative, Block block) {
        helper.setBlock(relative, block);
        helper.getLevel().updateNeighborsAt(helper.absolutePos(relative), block);
    }

    /**
     * Reads the live state on each call, so a latch check inside a delayed callback sees that
     * tick's TRIGGERED value, not a state captured earlier.
     */
    private static BlockState machine(GameTestHelper helper) {
        return helper.getLevel().getBlockState(helper.absolutePos(PLACER));
    }

    private static ItemStack slot(GameTestHelper helper, int index) {
        return box(helper).getItem(index);
    }

    /**
     * Replaces whatever the slot held with a new stack of exactly count blocks.
     */
    private static void stock(GameTestHelper helper, int index, Block block, int count) {
        box(helper).setItem(index, new ItemStack(block, count));
    }

    /**
     * Calls the placement routine directly with the machine's current state, bypassing redstone
     * and any tick scheduling, so the tests that use it can assert the result in the same tick.
     */
    private static void activate(GameTestHelper helper) {
        BlockPos machine = helper.absolutePos(PLACER);
        BlockPlacerBlock.placeFrom(helper.getLevel(), helper.getLevel().getBlockState(machine), machine);
    }

    /**
     * Every call in the signal and carrier tests is made when the test method runs, so the delays
     * are offsets from the same moment and act as absolute tick marks, such as 4, 12, 16 and 24.
     */
    private static void afterTicks(GameTestHelper helper, int ticks, Runnable action) {
        helper.runAfterDelay(ticks, action);
    }

    @GameTest(template = "empty")
    public void oneActivationPlacesOneBlockOutOfTheFrontFace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.STONE, 3);

        // One entry per Direction, indexed by ordinal and filled before activation. The loop below
        // then compares each neighbour to its exact prior state, not merely to air.
        BlockState[] untouched = new BlockState[Direction.values().length];
        for (Direction side : Direction.values()) {
            untouched[side.ordinal()] = level.getBlockState(helper.absolutePos(PLACER.relative(side)));
        }

        activate(helper);

        helper.assertBlockPresent(Blocks.STONE, PLACER.north());
        // Three stones were stocked, so one placement leaves 3 - 1 = 2.
        helper.assertValueEqual(slot(helper, 0).getCount(), 2,
                "激活一次 redstone signal places exactly one block: the stack goes from three to two");

        for (Direction side : Direction.values()) {
            // The output cell is skipped because it is the one expected to change.
            if (side != OUT) {
                helper.assertValueEqual(level.getBlockState(helper.absolutePos(PLACER.relative(side))),
                        untouched[side.ordinal()],
                        "only the output face places anything, so the cell on its " + side
                                + " side must be exactly what it was before the activation");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aStairRisesTowardsTheOutputFace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.OAK_STAIRS, 1);

        activate(helper);

        // The state is read from the level instead of using assertBlockPresent because the facing
        // property is needed, not only the block type.
        BlockState landed = level.getBlockState(helper.absolutePos(PLACER.north()));
        helper.assertTrue(landed.is(Blocks.OAK_STAIRS), "the stair went in front of the machine");
        helper.assertValueEqual(landed.getValue(StairBlock.FACING), OUT,
                "a stair takes its facing from the direction the placer is \"looking\", "
                        + "so it rises away from the machine");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aPistonPushesTowardsTheOutputFace(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.PISTON, 1);

        activate(helper);

        BlockState landed = level.getBlockState(helper.absolutePos(PLACER.north()));
        helper.assertTrue(landed.is(Blocks.PISTON), "the piston went in front of the machine");

        helper.assertValueEqual(landed.getValue(DirectionalBlock.FACING), OUT,
                "and it points the way the block was placed - out of the machine, "
                        + "not back at it. Vanilla asks two different questions about "
                        + "\"the player's facing\" (one for stairs, one for pistons, "
                        + "which flip it); the context answers both so that the answer "
                        + "is the same: the output direction");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aSlabLandsAsABottomSlab(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.STONE_SLAB, 1);

        activate(helper);

        BlockState landed = level.getBlockState(helper.absolutePos(PLACER.north()));
        // getValue throws when the state has no TYPE property, so a cell with no slab fails here
        // with an exception rather than the assertion message.
        helper.assertValueEqual(landed.getValue(SlabBlock.TYPE), SlabType.BOTTOM,
                "the synthetic click is the middle of the machine's front face - "
                        + "vanilla's own hit vector - so a slab lands on the bottom "
                        + "half exactly as if a player had clicked the machine from behind");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void anEmptyBoxDoesNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));

        activate(helper);

        helper.assertTrue(level.getBlockState(helper.absolutePos(PLACER.north())).isAir(),
                "an empty box places nothing, and there is nothing to consume");
        // Looks for stone item entities within 4 blocks of the machine, which checks that an empty
        // activation drops nothing into the world.
        helper.assertItemEntityNotPresent(Items.STONE, PLACER, 4.0);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aTakenCellDoesNothingAndCostsNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        // Two stones, so a refused placement must leave the count at 2, not 1.
        stock(helper, 0, Blocks.STONE, 2);
        // The cell the block would go into is occupied.
        place(helper, PLACER.north(), Blocks.DIRT);

        activate(helper);

        helper.assertTrue(level.getBlockState(helper.absolutePos(PLACER.north())).is(Blocks.DIRT),
                "the cell in front still holds what was there");
        helper.assertValueEqual(slot(helper, 0).getCount(), 2,
                "and the block that could not be placed is still in the box: "
                        + "无反应 must not eat it");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theLowestFilledSlotIsTheOneThatEmpties(GameTestHelper helper) {
        helper.setBlock(PLACER, placer(OUT));
        // Slots 0 to 2 stay empty, and the lowest filled slot is 3. The expected result is stone
        // in front, slot 3 empty, and one dirt still in slot 5.
        stock(helper, 3, Blocks.STONE, 1);
        stock(helper, 5, Blocks.DIRT, 1);

        activate(helper);

        helper.assertBlockPresent(Blocks.STONE, PLACER.north());
        helper.assertTrue(slot(helper, 3).isEmpty(), "the first filled slot is the one that is spent");
        helper.assertValueEqual(slot(helper, 5).getCount(), 1,
                "and a later slot is untouched: the lowest filled slot is the one that "
                        + "empties, which is the rule that differs from the dispenser this "
                        + "machine borrows its window from (it picks at random)");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void aSignalThatStaysOnPlacesExactlyOneBlock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos machine = helper.absolutePos(PLACER);
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.STONE, 4);
        // A redstone block on the east side powers the machine. It is added through place, so the
        // machine is notified and the rising edge starts the sequence.
        place(helper, PLACER.east(), Blocks.REDSTONE_BLOCK);

        // The rising edge places once; the latch stays closed while the signal holds.
        afterTicks(helper, 4, () -> {
            helper.assertBlockPresent(Blocks.STONE, PLACER.north());
            // Four stones minus the one rising-edge placement gives 3.
            helper.assertValueEqual(slot(helper, 0).getCount(), 3,
                    "the rising edge placed one block");
            helper.assertTrue(machine(helper).getValue(BlockPlacerBlock.TRIGGERED),
                    "and the latch remembers that this signal has already been spent");
        });

        afterTicks(helper, 12, () -> {
            // The count is still 3 eight ticks later, so the powered ticks in between placed
            // nothing.
            helper.assertValueEqual(slot(helper, 0).getCount(), 3,
                    "a signal that stays on is one activation, not one per tick");
            // Take the signal away and clear the output cell.
            place(helper, PLACER.east(), Blocks.AIR);
            // The output cell must be freed, or the second activation would meet a taken cell, be
            // refused, and leave the count at 3.
            helper.setBlock(PLACER.north(), Blocks.AIR);
        });

        afterTicks(helper, 16, () -> {
            helper.assertFalse(machine(helper).getValue(BlockPlacerBlock.TRIGGERED),
                    "taking the signal away releases the latch");
            // And giving it again is a second activation.
            place(helper, PLACER.east(), Blocks.REDSTONE_BLOCK);
        });

        afterTicks(helper, 24, () -> {
            helper.assertBlockPresent(Blocks.STONE, PLACER.north());
            // The second rising edge takes the count from 3 to 2.
            helper.assertValueEqual(slot(helper, 0).getCount(), 2,
                    "and giving it again is a second activation, which places a second block");
            helper.assertTrue(machine(helper).getValue(BlockPlacerBlock.TRIGGERED),
                    "with the latch closed again");
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public void onlyBlocksGoIntoTheBox(GameTestHelper helper) {
        helper.setBlock(PLACER, placer(OUT));
        // The local name placer does not clash with the placer method, because Java keeps variable
        // and method names apart.
        BlockPlacerBlockEntity placer = box(helper);

        // The machine has exactly one action, so an item it could never use is
        // an item the player would watch do nothing for ever.
        helper.assertTrue(placer.canPlaceItem(0, new ItemStack(Items.STONE)),
                "a block goes in");
        helper.assertFalse(placer.canPlaceItem(0, new ItemStack(Items.ARROW)),
                "and an arrow does not: this machine has one action, so an item it could "
                        + "never use would be an item the player watches do nothing for ever");
        // An empty stack is expected to be refused even though slot 0 is empty.
        helper.assertFalse(placer.canPlaceItem(0, ItemStack.EMPTY), "an empty hand is not an item");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theBoxIsNineSlotsAndAWindow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));

        helper.assertValueEqual(box(helper).getContainerSize(), 9,
                "nine slots, like the dispenser's");
        helper.assertTrue(level.getBlockEntity(helper.absolutePos(PLACER)) instanceof MenuProvider,
                "and a MenuProvider, which is what lets a player open the dispenser's own "
                        + "window on it");
        // The analog output is read from the machine's state at its absolute position, and nothing
        // has been stocked, so the expected value is 0.
        helper.assertValueEqual(
                level.getBlockState(helper.absolutePos(PLACER))
                        .getAnalogOutputSignal(level, helper.absolutePos(PLACER)),
                0, "an empty box reads zero to a comparator, like an empty dispenser");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theBoxSpillsWhenAPlayerBreaksTheMachine(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 4, Blocks.STONE, 1);

        BlockPos machine = helper.absolutePos(PLACER);
        BlockState state = level.getBlockState(machine);
        // A mock survival player with an empty tool stands in for a player break, and the block
        // entity is passed in so its contents can be dropped.
        state.getBlock().playerDestroy(level, helper.makeMockPlayer(GameType.SURVIVAL),
                machine, state, level.getBlockEntity(machine), ItemStack.EMPTY);
        // playerDestroy handles the drops, not removing the block, so the cell is cleared to air
        // here to mirror a complete break.
        helper.setBlock(PLACER, Blocks.AIR);

        // Both the stocked stone and the machine's own item are expected within 4 blocks of the
        // former machine cell.
        helper.assertItemEntityPresent(Items.STONE, PLACER, 4.0);
        helper.assertItemEntityPresent(RCRegistry.BLOCK_PLACER_ITEM.get(), PLACER, 4.0);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public void placingIntoACellIsTheSamePlacement(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The same north cell the machine would write to, but here no machine is set, so placeInto
        // is tested on its own.
        BlockPos free = helper.absolutePos(PLACER.north());

        // The shared core, once with a block that fits, once with a cell that
        // takes nothing, once with a block that needs a support nothing gives.
        ItemStack stairs = new ItemStack(Blocks.OAK_STAIRS, 3);
        // consumesAction is the success signal: a placement that succeeds reports that it used the
        // action.
        helper.assertTrue(BlockPlacerBlock.placeInto(level, free, OUT, stairs).consumesAction(),
                "a fresh structure's cell is empty, so the block goes in - through "
                        + "vanilla's own placement");
        helper.assertValueEqual(level.getBlockState(free).getValue(StairBlock.FACING), OUT,
                "with the world path's orientation rule: the block faces the output direction");
        // Three stairs minus one placement leaves 2, so placeInto must not spend the item a second
        // time on top of the placement.
        helper.assertValueEqual(stairs.getCount(), 2,
                "and the item spent exactly once, by vanilla's own placement");

        // A cell that takes nothing is refused, and nothing is spent.
        BlockPos taken = helper.absolutePos(PLACER.east());
        // The dirt is set before the call, so the target cell is already occupied when placeInto
        // runs.
        helper.setBlock(PLACER.east(), Blocks.DIRT);
        ItemStack stone = new ItemStack(Blocks.STONE, 2);
        helper.assertFalse(BlockPlacerBlock.placeInto(level, taken, OUT, stone).consumesAction(),
                "a cell that cannot take the block is refused rather than handing the "
                        + "placement to a neighbouring cell - vanilla's own rule for a "
                        + "click on a solid block, which is not what a machine wants");
        // Still 2, so a refusal leaves the stack exactly as it was.
        helper.assertValueEqual(stone.getCount(), 2,
                "and the block that could not be placed is not spent");

        // A torch with nothing to stand on is refused and leaves the cell empty.
        BlockPos floating = helper.absolutePos(PLACER.west());
        // A single torch, so any spending would show as a count of 0.
        ItemStack torch = new ItemStack(Blocks.TORCH, 1);
        helper.assertFalse(BlockPlacerBlock.placeInto(level, floating, OUT, torch).consumesAction(),
                "a torch with nothing to stand on cannot be placed in mid-air - by "
                        + "vanilla's own rule, and it is the case the compat half "
                        + "answers by taking the new structure back out again");
        // The cell is checked as well as the result, so a placement that reports failure must also
        // write nothing.
        helper.assertTrue(level.getBlockState(floating).isAir(), "nothing was written there");
        helper.assertValueEqual(torch.getCount(), 1, "and nothing was spent");

        helper.succeed();
    }

    @GameTest(template = "empty")
    public void theCarrierWalkArmsTheMachine(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The redstone block is placed before the machine exists, so no neighbour update ever
        // reaches the machine, and it starts unlatched even with a signal beside it.
        place(helper, PLACER.east(), Blocks.REDSTONE_BLOCK);
        helper.setBlock(PLACER, placer(OUT));
        stock(helper, 0, Blocks.STONE, 2);

        BlockPos machine = helper.absolutePos(PLACER);
        helper.assertFalse(machine(helper).getValue(BlockPlacerBlock.TRIGGERED),
                "a machine placed beside a signal nobody told it about is not armed");

        // Passes the current state so the walk can compare the latch with the signal it finds and
        // arm the machine.
        BlockPlacerBlock.refreshCarried(level, machine, machine(helper));
        helper.assertTrue(machine(helper).getValue(BlockPlacerBlock.TRIGGERED),
                "the walk arms it: this is the only thing that asks a machine inside a "
                        + "plot about the world it is drawn in");

        afterTicks(helper, 4, () -> {
            helper.assertBlockPresent(Blocks.STONE, PLACER.north());
            // Two stones minus one placement leaves 1.
            helper.assertValueEqual(slot(helper, 0).getCount(), 1,
                    "and the placement tick it asked for does the rest");
            // Asking again while the signal is still on places nothing more:
            // the walk runs every tick, so it has to be idempotent.
            BlockPlacerBlock.refreshCarried(level, machine, machine(helper));
            helper.assertValueEqual(slot(helper, 0).getCount(), 1,
                    "asking again while the signal is still on places nothing more: "
                            + "the walk runs every tick, so it has to be idempotent");
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public void aWoodenPickaxeIsEnough(GameTestHelper helper) {
        // Tags and tool checks are properties of the state, so the default state is enough and no
        // machine is placed in the world.
        BlockState state = RCRegistry.BLOCK_PLACER.get().defaultBlockState();

        helper.assertTrue(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                "a pickaxe has to be the correct tool, or there is no drop and no "
                        + "mining speed to go with it");
        // And nothing about the tool tiers: any needs_*_tool tag is what makes
        // a wooden pickaxe the wrong tool.
        helper.assertFalse(state.is(BlockTags.NEEDS_STONE_TOOL)
                        || state.is(BlockTags.NEEDS_IRON_TOOL)
                        || state.is(BlockTags.NEEDS_DIAMOND_TOOL),
                "and no tier may be asked for: any needs_*_tool tag is what makes a "
                        + "wooden pickaxe the wrong tool");
        // isCorrectToolForDrops combines the pickaxe tag with the absence of any tier tag, so a
        // wooden pickaxe qualifies only if both of the checks above hold.
        helper.assertTrue(new ItemStack(Items.WOODEN_PICKAXE).isCorrectToolForDrops(state),
                "so a wooden pickaxe takes it - the whole of what was asked for");
        // A shovel does not match the pickaxe tag, so it is expected to fail regardless of tier.
        helper.assertFalse(new ItemStack(Items.WOODEN_SHOVEL).isCorrectToolForDrops(state),
                "while the wrong kind of tool does not");
        helper.succeed();
    }
}
