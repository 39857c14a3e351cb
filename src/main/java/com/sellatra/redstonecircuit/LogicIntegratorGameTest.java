package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.LogicGate;
import com.sellatra.redstonecircuit.logic.WrenchLinks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the logic integrator: a gate placed in a world, signals read through the
 * ordinary query, and settings written through {@link LogicIntegratorBlock#applySettings}.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class LogicIntegratorGameTest {
    /** Where the gate under test stands, relative to the test structure. */
    private static final BlockPos GATE = new BlockPos(3, 3, 3);

    /**
     * x and y are strengths 0 to 15, or -1 for a blank setting. Each goes through
     * LogicGate.toState before being written into the block state.
     */
    private static BlockState gate(final Direction front, final LogicGate.Mode mode,
                                   final int x, final int y) {
        return RCRegistry.LOGIC_INTEGRATOR.get().defaultBlockState()
                .setValue(LogicIntegratorBlock.FACING, front)
                .setValue(LogicIntegratorBlock.MODE, mode)
                .setValue(LogicIntegratorBlock.X, LogicGate.toState(x))
                .setValue(LogicIntegratorBlock.Y, LogicGate.toState(y));
    }

    /** What the block behind this face reads off the gate: the world's signal query, asked
     *  with {@code side.getOpposite()} as a neighbour would ask it. */
    private static int answering(final ServerLevel level, final BlockPos gate, final Direction side) {
        // The direction given to getSignal is the side of the gate that the asking neighbour
        // touches, seen from that neighbour, so reading the face that points toward side means
        // passing side.getOpposite(). Passing side itself would read the face on the opposite
        // side.
        return level.getSignal(gate, side.getOpposite());
    }

    /** Places a block and notifies its neighbours, so the gate learns the block is there. */
    private static void place(final GameTestHelper helper, final BlockPos relative, final Block block) {
        helper.setBlock(relative, block);
        // The explicit update makes the gate and any block beside it react before the next
        // assertion.
        helper.getLevel().updateNeighborsAt(helper.absolutePos(relative), block);
    }

    /** Plants one of this mod's own dust components inside {@code host} at the given strength -
     *  a strength the host's block state cannot show. */
    private static void placeDust(final GameTestHelper helper, final BlockPos host, final int power) {
        final ServerLevel level = helper.getLevel();
        final InnerRedstoneStore store = InnerRedstoneStore.get(level);
        final Slot slot = new Slot(ComponentType.DUST);
        slot.power = power;
        // Only a positive strength gets an injected source. A call with power 0 leaves an idle
        // component that still sits in the store, which is how the tests get a component that
        // counts as an input while reading nothing.
        if (power > 0) {
            slot.injectedPower = power;
        }
        // A second call on the same host replaces its component with a new slot at the new
        // strength. The XNOR step that turns the west dust from 5 to 3 depends on that.
        store.getOrCreate(host).setSlot(slot);
        store.markDirty();
        InnerRedstoneNetwork.markDirtyWithNeighbours(level, host);
        // The neighbours are notified last, so anything that re-reads in response finds the slot
        // and the dirty marks already in place.
        InnerRedstoneInteraction.notifyNeighbours(level, host);
    }

    /** The front face carries the answer and every other face answers nothing. */
    @GameTest(template = "empty")
    public void theFrontFaceAnswersAndNothingElseDoes(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        helper.setBlock(GATE, gate(front, LogicGate.Mode.AND, 15, 15));
        place(helper, GATE.east(), Blocks.REDSTONE_BLOCK);
        place(helper, GATE.west(), Blocks.REDSTONE_BLOCK);
        final BlockPos gate = helper.absolutePos(GATE);

        // Both inputs are 15, matching X = 15, so AND answers Y = 15 on the front.
        helper.assertValueEqual(answering(level, gate, front), 15,
                "与门 with both inputs equal to X answers Y, and the front face is where that answer is read");
        // All five other faces are checked, including up and down, where no input block sits.
        for (final Direction side : Direction.values()) {
            if (side != front) {
                helper.assertValueEqual(answering(level, gate, side), 0,
                        "the " + side + " face is an input face: it answers nothing");
            }
        }
        helper.succeed();
    }

    /** 与门 needs exactly two inputs: one is not enough, and removing one stops it again. */
    @GameTest(template = "empty")
    public void theCountRuleIsTheBlocksToo(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        helper.setBlock(GATE, gate(front, LogicGate.Mode.AND, 15, 15));
        final BlockPos gate = helper.absolutePos(GATE);

        place(helper, GATE.east(), Blocks.REDSTONE_BLOCK);
        // One redstone block is a single input. AND needs exactly two, so it answers 0.
        helper.assertValueEqual(answering(level, gate, front), 0,
                "与门 with one input is 大于或小于, so 不工作 - the gate that is set has to be the gate that is wired");

        // The answer is derived rather than stored: add the second input and it is 15, take
        // one away and it is 0.
        place(helper, GATE.west(), Blocks.REDSTONE_BLOCK);
        helper.assertValueEqual(answering(level, gate, front), 15,
                "the second input completes the count and the condition");
        // place with air removes the west input and notifies the gate. The next query reflects the
        // world as it now stands.
        place(helper, GATE.west(), net.minecraft.world.level.block.Blocks.AIR);
        helper.assertValueEqual(answering(level, gate, front), 0,
                "and taking it away again stops the gate: the answer is derived, never latched");
        helper.succeed();
    }

    /** A lamp in front of the gate is driven by the answer through the vanilla update path. */
    @GameTest(template = "empty")
    public void aLampInFrontLightsAndGoesDarkAgain(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.AND, 15, 15));
        place(helper, GATE.north(), Blocks.REDSTONE_LAMP);
        place(helper, GATE.east(), Blocks.REDSTONE_BLOCK);
        place(helper, GATE.west(), Blocks.REDSTONE_BLOCK);
        final BlockPos lamp = helper.absolutePos(GATE.north());

        helper.assertTrue(level.getBlockState(lamp).getValue(BlockStateProperties.LIT),
                "the lamp in front is lit: the answer left the gate the vanilla way - the block in front is"
                        + " notified, the lamp asks its neighbours, and the gate answers with side.getOpposite()");

        // A lamp turns off on a scheduled tick, so going dark is waited for rather than asserted at once.
        place(helper, GATE.west(), net.minecraft.world.level.block.Blocks.AIR);
        // succeedWhen retries the assertion each tick until it holds or the test times out. That
        // covers the lamp's delayed turn-off.
        helper.succeedWhen(() -> helper.assertFalse(level.getBlockState(lamp).getValue(BlockStateProperties.LIT),
                "and it goes dark again when an input is taken away"));
    }

    /**
     * {@code applySettings} is the write path the screen uses: mode, X and Y are written
     * together, and an out-of-range strength is refused without changing the block.
     */
    @GameTest(template = "empty")
    public void theSettingsAreTheScreensAndTheScreenIsTheServer(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        helper.setBlock(GATE, gate(front, LogicGate.Mode.AND, 15, 15));
        place(helper, GATE.east(), Blocks.REDSTONE_BLOCK);
        place(helper, GATE.west(), Blocks.REDSTONE_BLOCK);
        final BlockPos gate = helper.absolutePos(GATE);
        helper.assertValueEqual(answering(level, gate, front), 15, "与门 with two inputs equal to X answers Y = 15");

        helper.assertTrue(LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.OR, 15, 7),
                "the screen's write path takes the gate and the two strengths");
        helper.assertValueEqual(answering(level, gate, front), 7,
                "或门 answers Y, so the new strength is on the front face at once");

        // X = 4 no longer matches the two inputs of 15, so AND gives 0 even though Y is still 7.
        helper.assertTrue(LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.AND, 4, 7),
                "and it takes another edit");
        helper.assertValueEqual(answering(level, gate, front), 0, "与门 whose inputs are not X answers 0");

        // A blank X is sent as -1.
        helper.assertTrue(LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.AND, -1, 7),
                "a blank X is a setting the screen can send");
        helper.assertValueEqual(answering(level, gate, front), 0,
                "and a blank X stops the gate, as the screen says");

        // 16 is one past the highest strength. The call returns false, and the mode, X and Y from
        // the previous call are meant to stay in force.
        helper.assertFalse(LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.AND, 16, 7),
                "while a strength that is not a strength is refused rather than clamped into something nobody typed");
        helper.assertValueEqual(answering(level, gate, front), 0,
                "and the refusal left the block exactly as it was");

        helper.succeed();
    }

    /** The gate reads this mod's own components stored inside neighbouring host blocks. */
    @GameTest(template = "empty")
    public void theGateReadsOurOwnInnerRedstone(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        final BlockPos east = GATE.east();
        final BlockPos west = GATE.west();
        // XOR here uses X = 7 and leaves Y blank at -1. The inputs 3 and 5 differ, so the answer
        // is X = 7.
        helper.setBlock(GATE, gate(front, LogicGate.Mode.XOR, 7, -1));
        // Stone hosts on both sides, carrying the components that are the gate's inputs.
        helper.setBlock(east, Blocks.STONE);
        helper.setBlock(west, Blocks.STONE);
        placeDust(helper, helper.absolutePos(east), 3);
        placeDust(helper, helper.absolutePos(west), 5);
        final BlockPos gate = helper.absolutePos(GATE);
        helper.assertValueEqual(answering(level, gate, front), 7,
                "异或门: two different inputs answer X, and a component inside a host block is an input with any"
                        + " strength - which is the only way to hand a gate anything but fifteen");

        // The mode is switched before the west strength changes. Between the two steps the inputs
        // 3 and 5 differ under XNOR.
        LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.XNOR, 7, -1);
        placeDust(helper, helper.absolutePos(west), 3);
        helper.assertValueEqual(answering(level, gate, front), 7, "同或门: two equal inputs answer X = 7");

        // Both inputs are now 3. Flipping the mode back to XOR with no change in the world turns
        // the same equal inputs into 0.
        LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.XOR, 7, -1);
        helper.assertValueEqual(answering(level, gate, front), 0,
                "异或门 with two equal inputs answers 0");

        helper.succeed();
    }

    /** The gate is mineable with a pickaxe and asks for no tool tier. */
    @GameTest(template = "empty")
    public void aWoodenPickaxeIsEnough(final GameTestHelper helper) {
        final BlockState state = RCRegistry.LOGIC_INTEGRATOR.get().defaultBlockState();
        helper.assertTrue(state.is(BlockTags.MINEABLE_WITH_PICKAXE),
                "a pickaxe has to be the correct tool, or there is no drop and no mining speed to go with it");
        helper.assertFalse(state.is(BlockTags.NEEDS_STONE_TOOL)
                        || state.is(BlockTags.NEEDS_IRON_TOOL)
                        || state.is(BlockTags.NEEDS_DIAMOND_TOOL),
                "and no tier may be asked for: any needs_*_tool tag is what makes a wooden pickaxe the wrong tool");
        // Both tool checks depend only on the block's tags: mineable with pickaxe, and none of the
        // needs-tool tier tags.
        helper.assertTrue(new ItemStack(Items.WOODEN_PICKAXE).isCorrectToolForDrops(state),
                "so a wooden pickaxe takes it - the whole of what was asked for");
        helper.assertFalse(new ItemStack(Items.WOODEN_SHOVEL).isCorrectToolForDrops(state),
                "while the wrong kind of tool does not, which is the mineable tag's half of the same sentence");
        helper.succeed();
    }

    /** A wire attached to a face is an input whatever it reads, including 0. */
    @GameTest(template = "empty")
    public void aWireThatIsOffIsStillAnInput(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        // 非门, X = 10, Y = 7, with stone under both wire positions for the dust to stand on.
        helper.setBlock(GATE, gate(front, LogicGate.Mode.NOT, 10, 7));
        // Vanilla dust cannot stand on air. Without these stones the wire placed at east or west
        // would not stay, and the face would have no input.
        helper.setBlock(GATE.east().below(), Blocks.STONE);
        helper.setBlock(GATE.west().below(), Blocks.STONE);
        // One unpowered wire.
        place(helper, GATE.east(), Blocks.REDSTONE_WIRE);
        final BlockPos gate = helper.absolutePos(GATE);

        helper.assertValueEqual(answering(level, gate, front), 7,
                "a dust with no power on it is a wire attached to that face, so 非门 has its one input and 0 != 10 answers Y = 7");

        // The redstone block replaces the wire on the same face, so the count stays at one input.
        place(helper, GATE.east(), Blocks.REDSTONE_BLOCK);
        helper.assertValueEqual(answering(level, gate, front), 7,
                "the same face carrying 15 is still one input, and 15 is still not X");

        LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.NOT, 15, 7);
        helper.assertValueEqual(answering(level, gate, front), 0,
                "with X = 15 that one input equals X, so 非门 answers 0");

        LogicIntegratorBlock.applySettings(level, gate, LogicGate.Mode.NOT, 10, 7);
        // X is back at 10. The second wire makes two inputs, and NOT allows exactly one, so it
        // answers 0 regardless of their readings.
        place(helper, GATE.west(), Blocks.REDSTONE_WIRE);
        helper.assertValueEqual(answering(level, gate, front), 0,
                "two wired faces are two inputs whatever they read, and 非门 allows exactly one: 大于也不工作");

        helper.succeed();
    }

    /**
     * An idle vanilla emitter and one of this mod's components at 0 both count as inputs,
     * although neither is reading any power.
     */
    @GameTest(template = "empty")
    public void anIdleEmitterAndOurOwnComponentsCount(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Direction front = Direction.NORTH;
        helper.setBlock(GATE, gate(front, LogicGate.Mode.NOT, 10, 7));
        final BlockPos gate = helper.absolutePos(GATE);
        // This is the host for the component added below. Until then it is an ordinary block
        // beside an input face.
        helper.setBlock(GATE.west(), Blocks.STONE);

        // An inactive target emits nothing, but it can emit, so it is wired to the face.
        place(helper, GATE.above(), Blocks.TARGET);
        helper.assertValueEqual(answering(level, gate, front), 7,
                "an idle target is not called a signal source by vanilla and is reading nothing, but it is wired"
                        + " to that face (CAN_EMIT): 非门 has its one input and 0 != 10 answers Y");
        // The west stone has no component yet, and this answer is 0. That shows a bare stone host
        // counts as no input, so the 7 expected after the next step comes from the stored
        // component alone.
        place(helper, GATE.above(), Blocks.AIR);
        helper.assertValueEqual(answering(level, gate, front), 0,
                "nothing attached is no input at all: 非门 does not work without its one input");

        // A stored component writes no block state, so only the store can report it.
        placeDust(helper, helper.absolutePos(GATE.west()), 0);
        helper.assertValueEqual(answering(level, gate, front), 7,
                "and one of our own components inside a block counts at 0 as much as at 15 - it writes no block"
                        + " state, so only the store can see it");
        helper.succeed();
    }

    /**
     * A wire in front of the gate strongly powers it, but the gate is not a conductor, so
     * that charge is not carried out through its other faces.
     */
    @GameTest(template = "empty")
    public void theGateDoesNotCarryPowerItIsNotEmitting(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // With the front facing UP, the wire on top of the gate sits in front of it. All five
        // other faces are input faces.
        final Direction front = Direction.UP;
        helper.setBlock(GATE, gate(front, LogicGate.Mode.NOT, 15, 15));
        final BlockPos gate = helper.absolutePos(GATE);

        // A host on the west face holding an unpowered component, as the gate's one input.
        helper.setBlock(GATE.west(), Blocks.STONE);
        final BlockPos host = helper.absolutePos(GATE.west());
        // The component is stored at 0 so that any power found in it after the solve can only have
        // come from the gate.
        placeDust(helper, host, 0);

        // A wire on top, in front of the upward-facing gate.
        place(helper, GATE.above(), Blocks.REDSTONE_WIRE);
        helper.assertValueEqual(answering(level, gate, front), 15,
                "非门 with one attached input reading 0 does not equal X = 15, so the front answers Y = 15");

        helper.assertValueEqual(level.getDirectSignal(helper.absolutePos(GATE.above()), Direction.UP), 15,
                "the dust in front is CHARGING the gate from outside: a vanilla dust answers the strong"
                        + " question with its own signal on every side (RedStoneWireBlock#getDirectSignal)");
        // The gate must not be treated as a conductor. If it were, the dust above would strongly
        // power it, and that 15 would also appear on the gate's side faces.
        helper.assertFalse(level.getBlockState(gate).shouldCheckWeakPower(level, gate, Direction.EAST),
                "and the gate is not a conductor of stone: the one line that decides whether that charge is"
                        + " carried through it and out of its other faces");

        helper.assertValueEqual(InnerRedstoneNetwork.readSignal(level, gate, Direction.EAST), 0,
                "so the face the inner component is wired to reads nothing at all, even while the front face is at 15");

        // After a solve the component beside the gate must still be unpowered.
        InnerRedstoneNetwork.tick(level);
        final InnerRedstoneNode node = InnerRedstoneStore.get(level).get(host);
        helper.assertTrue(node == null || node.isEmpty() || node.slot().power == 0,
                "and the component beside the gate stays dark after a solve: the gate's own answer must never be"
                        + " handed back to it");
        helper.succeed();
    }

    /** The integrator cannot host a component, while an ordinary block beside it still can. */
    @GameTest(template = "empty")
    public void theIntegratorIsNotAHost(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.AND, 15, 15));
        // This is a control: an ordinary stone next to the gate must still count as a host.
        helper.setBlock(GATE.below(), Blocks.STONE);

        helper.assertFalse(HostRules.isValidHost(level, helper.absolutePos(GATE)),
                "no component may be put inside the gate: it would be a second owner of the six faces,"
                        + " and the query it would answer is asked before the block's own getSignal");
        helper.assertTrue(HostRules.isValidHost(level, helper.absolutePos(GATE.below())),
                "while an ordinary full cube beside it is still a host - this is one block being refused,"
                        + " not the rule");
        helper.succeed();
    }

    /** Two gates touching by input faces are not wired to each other. */
    @GameTest(template = "empty")
    public void twoGatesFacingEachOtherInputToInputAreNotWired(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos east = GATE.east();
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.NOT, 10, 7));
        helper.setBlock(east, gate(Direction.NORTH, LogicGate.Mode.NOT, 10, 7));
        final BlockPos gate = helper.absolutePos(GATE);
        final BlockPos other = helper.absolutePos(east);

        // inputs() is a bit mask indexed by Direction.ordinal(). DOWN is bit 0 and EAST is bit 5,
        // so a gate wired only on its east face reports 1 << 5 = 32, and on its west face 1 << 4 =
        // 16. A result of 0 means no face is wired.
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "the east face of this gate holds another gate's INPUT face, which cannot signal, so nothing is wired to it");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, other, level.getBlockState(other)).inputs(), 0,
                "and the same from the other side: the exemption is the face rule, not one gate being special");
        helper.assertValueEqual(answering(level, gate, Direction.NORTH), 0,
                "非门 has no input at all, so it does not work - rather than counting a neighbour that can say nothing and answering Y");
        helper.succeed();
    }

    /** A gate whose output face touches this gate's input face is wired to it, and its answer arrives there. */
    @GameTest(template = "empty")
    public void aGatesOutputFaceIsWiredToOurInputFace(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        // A 与门 to the east facing west, feeding a 非门.
        final BlockPos east = GATE.east();
        // This gate is NOT with X = 15 and Y = 9. The east gate faces WEST, so its output face is
        // the face the two gates share.
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.NOT, 15, 9));
        helper.setBlock(east, gate(Direction.WEST, LogicGate.Mode.AND, 15, 7));
        final BlockPos gate = helper.absolutePos(GATE);
        final BlockPos other = helper.absolutePos(east);

        // This reads the east gate's front face, which faces west.
        helper.assertValueEqual(answering(level, other, Direction.WEST), 0,
                "the east gate is 与门 with no inputs at all, so its own answer is 0 and it is not working either");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.EAST.ordinal(),
                "but its OUTPUT face is the face the two share, so that face is wired - one input, whatever it is reading");

        // Two redstone blocks give the 与门 both of its inputs.
        place(helper, east.north(), Blocks.REDSTONE_BLOCK);
        place(helper, east.south(), Blocks.REDSTONE_BLOCK);

        helper.assertValueEqual(answering(level, other, Direction.WEST), 7,
                "与门 with both inputs at X = 15 answers Y = 7");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).readings()
                [Direction.EAST.ordinal()], 7,
                "and the answer arrives through the shared face unchanged - the exempted case and the working"
                        + " one are the same line, so this is what the exemption must not have taken away");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.EAST.ordinal(),
                "still exactly one input: the other gate is one face, not two");
        // 7 is not 15, so this NOT gate answers its own Y of 9.
        helper.assertValueEqual(answering(level, gate, Direction.NORTH), 9,
                "so 非门 with X = 15 receiving 7 answers Y = 9 out of its own front - two gates, end to end");
        helper.succeed();
    }

    /**
     * Only neighbours that can drive the shared face are inputs: a repeater pointing away, a
     * torch hanging on the gate, a torch standing on it and dust below it are not; a repeater
     * pointing into it and dust beside it are, even while unpowered.
     */
    @GameTest(template = "empty")
    public void onlyNeighboursThatCanDriveTheFaceCount(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.NOT, 10, 7));
        final BlockPos gate = helper.absolutePos(GATE);

        // Support for the repeater and for the dust below the gate.
        helper.setBlock(GATE.west().below(), Blocks.STONE);
        // This supports the dust placed under the gate later, which stands at two below GATE.
        helper.setBlock(GATE.below().below(), Blocks.STONE);
        // A vanilla repeater sends its output opposite to its FACING value. FACING EAST therefore
        // drives the block to its west, away from the gate, while FACING WEST below drives the
        // gate.
        helper.setBlock(GATE.west(), Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.FACING, Direction.EAST));
        helper.assertTrue(level.getBlockState(helper.absolutePos(GATE.west())).is(Blocks.REPEATER),
                "the repeater has to be standing there for this to be about its face");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "its output points west, away from the gate, so its east face is not a wire");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).answer().power(),
                0, "非门 with no input at all does not work");

        // Turned around, it is wired even though it is off.
        helper.setBlock(GATE.west(), Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.FACING, Direction.WEST));
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.WEST.ordinal(),
                "with its output on this face it is wired - and it is wired while it is off, as a wire is");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).answer().power(), 7,
                "0 != X = 10, so 非门 answers Y = 7");

        // A wall torch hanging on the gate's west side.
        helper.setBlock(GATE.west(), Blocks.REDSTONE_WALL_TORCH.defaultBlockState()
                .setValue(RedstoneWallTorchBlock.FACING, Direction.WEST));
        helper.assertTrue(level.getBlockState(helper.absolutePos(GATE.west())).is(Blocks.REDSTONE_WALL_TORCH),
                "and the torch has to be hanging there, on this block");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "a torch never signals into the block it is attached to, so one hanging here is no input");

        // A standing torch on top of the gate.
        helper.setBlock(GATE.west(), Blocks.AIR);
        helper.setBlock(GATE.above(), Blocks.REDSTONE_TORCH);
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "a standing torch on the roof does not drive the block under it");

        // Dust below the gate pushes down, not up.
        helper.setBlock(GATE.above(), Blocks.AIR);
        helper.setBlock(GATE.below(), Blocks.REDSTONE_WIRE);
        helper.assertTrue(level.getBlockState(helper.absolutePos(GATE.below())).is(Blocks.REDSTONE_WIRE),
                "the wire below has to be standing there too");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "dust below the gate pushes into the block under it, not into the one above");

        // Dust beside the gate is a wire even while it carries nothing.
        helper.setBlock(GATE.below(), Blocks.AIR);
        helper.setBlock(GATE.west(), Blocks.REDSTONE_WIRE);
        helper.assertTrue(level.getBlockState(helper.absolutePos(GATE.west())).is(Blocks.REDSTONE_WIRE),
                "and the one beside it as well");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.WEST.ordinal(),
                "while a dust beside it is a wire whether or not it is carrying anything");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).answer().power(), 7,
                "and that one input reading 0 answers Y = 7");
        helper.succeed();
    }

    /**
     * A face the wrench has cut is not an input, a locked face still is, and clearing the
     * wrench makes the face an input again.
     */
    @GameTest(template = "empty")
    public void aWrenchCutFaceIsNotAnInput(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos west = GATE.west();
        // An unpowered component in a stone host on the west face.
        helper.setBlock(GATE, gate(Direction.NORTH, LogicGate.Mode.NOT, 10, 7));
        helper.setBlock(west, Blocks.STONE);
        final BlockPos gate = helper.absolutePos(GATE);
        final BlockPos host = helper.absolutePos(west);
        placeDust(helper, host, 0);

        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.WEST.ordinal(),
                "a component stored in the neighbour counts even at 0: no block state changes, so only the store sees it");

        // The first click locks the line; the face stays an input.
        helper.assertTrue(WrenchLinks.link(level, host, gate) == WrenchLinks.Result.LINKED_ON,
                "the wrench's first click locks the line between the stored dust and this gate");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.WEST.ordinal(),
                "a lock keeps the line it names, so the face is still an input");

        // The second click cuts it.
        helper.assertTrue(WrenchLinks.link(level, host, gate) == WrenchLinks.Result.LINKED_OFF,
                "the second click cuts it");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(), 0,
                "and a face the wrench cut is no input at all, whatever is stored behind it");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).answer().power(), 0,
                "so 非门 does not work: 大于或小于 is 不工作, not Y");

        // Clearing returns the component to automatic wiring.
        helper.assertTrue(WrenchLinks.clear(level, host) == WrenchLinks.Result.CLEARED,
                "clearing the wrench takes the component back to automatic");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).inputs(),
                1 << Direction.WEST.ordinal(),
                "and the face is an input again");
        helper.assertValueEqual(LogicIntegratorBlock.readout(level, gate, level.getBlockState(gate)).answer().power(), 7,
                "its one input still reads 0, which is not X = 10, so the front answers Y = 7 again");
        helper.succeed();
    }
}
