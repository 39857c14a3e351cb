package com.sellatra.redstonecircuit;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Builds small wire runs and steps by placing wires the way a player would, and
 * requires the superconductor to grow wires with exactly the sides vanilla
 * redstone dust grows.
 *
 * Each scenario is built twice in one test: vanilla dust on z=VANILLA_Z, the
 * superconductor on z=SUPER_Z, the two lanes identical.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public class WireStaircaseGameTest {
    private static final int LOW_Y = 1;
    /**
     * Wires at LOW_Y sit on the y=0 floor stones; HIGH_Y is the top of a one-block stone step.
     */
    private static final int HIGH_Y = LOW_Y + 1;

    // Separate lanes for vanilla dust and the superconductor.
    private static final int VANILLA_Z = 1;
    /**
     * The lanes are at z=1 and z=3, so z=2 stays air and no wire in one lane can link to a wire in
     * the other.
     */
    private static final int SUPER_Z = 3;

    /**
     * Both lanes are read only after this many ticks, so that neighbour updates from later
     * placements have run.
     */
    private static final int SETTLE_TICKS = 3;

    /**
     * The order is fixed so that two identical wires always yield the same string.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    /** All four side properties in one directly comparable string. */
    static String sides(BlockState state) {
        // A block that is not a wire returns its name instead of calling getValue, so a failed
        // placement shows up in the failure message.
        if (!state.hasProperty(RedStoneWireBlock.NORTH)) {
            return state.getBlock().getName().getString() + " (not a wire)";
        }
        StringBuilder out = new StringBuilder();
        for (Direction dir : HORIZONTAL) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // Locale.ROOT keeps the lowercase names the same under every default locale.
            out.append(dir.name().toLowerCase(Locale.ROOT))
                    .append('=')
                    .append(state.getValue(RedStoneWireBlock.PROPERTY_BY_DIRECTION.get(dir)).getSerializedName());
        }
        return out.toString();
    }

    static int power(BlockState state) {
        // -1 lies outside the 0..15 power range, so a block without POWER can never be mistaken
        // for a wire reading.
        return state.hasProperty(BlockStateProperties.POWER) ? state.getValue(BlockStateProperties.POWER) : -1;
    }

    /** Places a wire where a player would: through {@code getStateForPlacement}. */
    private static void placeAsPlayer(GameTestHelper helper, Block wire, int x, int y, int z) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = helper.absolutePos(new BlockPos(x, y - 1, z));
        // The hit is on the top face of the block below, with no player and an empty stack, as
        // when dust is placed on a floor.
        BlockPlaceContext ctx = new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND, ItemStack.EMPTY,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Going through getStateForPlacement lets the wire work out its sides from its neighbours,
        // which a default state would not.
        BlockState state = wire.getStateForPlacement(ctx);
        // A null state means the block refused this spot, so the build fails here instead of
        // reading air later.
        if (state == null) {
            throw new IllegalStateException("no placement state for " + wire + " at " + new BlockPos(x, y, z));
        }
        helper.setBlock(new BlockPos(x, y, z), state);
    }

    private static void stone(GameTestHelper helper, int x, int y, int z) {
        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
    }

    private static void poweredLever(GameTestHelper helper, int x, int y, int z) {
        helper.setBlock(new BlockPos(x, y, z), Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.POWERED, true));
    }

    /**
     * A one-block step: a lower wire on the floor, a stone block beside it and a
     * second wire on top of that block.
     */
    private static Where placeStep(GameTestHelper helper, int z, Block wire) {
        stone(helper, 0, 0, z);
        stone(helper, 1, 0, z);
        // The lower wire goes down before the step stone and the upper wire exist, so its side
        // towards the step can only come from later neighbour updates.
        placeAsPlayer(helper, wire, 0, LOW_Y, z);
        stone(helper, 1, LOW_Y, z);
        placeAsPlayer(helper, wire, 1, HIGH_Y, z);
        return new Where(new BlockPos(0, LOW_Y, z), new BlockPos(1, HIGH_Y, z), new BlockPos(1, LOW_Y, z));
    }

    /**
     * The same step, fed by a powered lever at the far end through one more wire
     * on the floor beyond the step.
     */
    private static Where placeFedStep(GameTestHelper helper, int z, Block wire) {
        // Power path: lever at x=3, floor wire at x=2, wire on the step at (1, HIGH_Y), then down
        // to the floor wire at x=0. Vanilla dust reads 15, then 14, then 13.
        for (int x = 0; x <= 3; x++) {
            stone(helper, x, 0, z);
        }
        placeAsPlayer(helper, wire, 0, LOW_Y, z);
        placeAsPlayer(helper, wire, 2, LOW_Y, z);
        // The lever is placed already on through its state, so no interaction is needed to feed
        // the run.
        poweredLever(helper, 3, LOW_Y, z);
        stone(helper, 1, LOW_Y, z);
        placeAsPlayer(helper, wire, 1, HIGH_Y, z);
        // The lever is returned as the source; upper is the wire on top of the step.
        return new Where(new BlockPos(0, LOW_Y, z), new BlockPos(1, HIGH_Y, z), new BlockPos(3, LOW_Y, z));
    }

    private interface Scenario {
        /** Builds the run in {@code z} lane with {@code wire}; returns where to look. */
        Where run(GameTestHelper helper, int z, Block wire);
    }

    /** The two wires to inspect in one lane, and the lane's source position. */
    private record Where(BlockPos lower, BlockPos upper, BlockPos source) {
    }

    /** What a lane looked like after it settled. */
    private record Measurement(BlockState lower, BlockState upper, BlockPos source) {
    }

    private interface Compare {
        String name();

        void run(GameTestHelper helper, Measurement[] both);
    }

    private static void buildAndCompare(GameTestHelper helper, Scenario build, Compare check) {
        // Index 0 is always vanilla and index 1 the superconductor, and every comparison relies on
        // that order.
        Where[] where = new Where[2];
        for (int i = 0; i < 2; i++) {
            boolean superconductor = i == 1;
            int z = superconductor ? SUPER_Z : VANILLA_Z;
            Block wire = superconductor ? RCRegistry.SUPERCONDUCTING_WIRE.get() : Blocks.REDSTONE_WIRE;
            where[i] = build.run(helper, z, wire);
        }

        // Let both lanes settle before reading them.
        helper.runAfterDelay(SETTLE_TICKS, () -> {
            Measurement[] both = new Measurement[2];
            for (int i = 0; i < 2; i++) {
                both[i] = new Measurement(helper.getBlockState(where[i].lower()),
                        helper.getBlockState(where[i].upper()),
                        where[i].source());
            }
            // Both lanes are logged before any assertion, so a failing test still leaves both
            // readings in the log.
            RCConfig.LOGGER.info("[redstonecircuit] wire staircase {} | vanilla lower[{}] upper[{}] power {}/{} | super lower[{}] upper[{}] power {}/{}",
                    check.name(),
                    sides(both[0].lower()), sides(both[0].upper()),
                    power(both[0].lower()), power(both[0].upper()),
                    sides(both[1].lower()), sides(both[1].upper()),
                    power(both[1].lower()), power(both[1].upper()));
            check.run(helper, both);
        });
    }

    /**
     * Requires the superconductor lane's wire to show the same sides as the
     * vanilla lane's wire at the same spot.
     */
    private static void assertSame(GameTestHelper helper, String what, Measurement[] both, boolean lower) {
        // The lower flag picks the same wire in both lanes; the comparison is on side strings
        // only, not on power.
        String vanilla = sides(lower ? both[0].lower() : both[0].upper());
        String ours = sides(lower ? both[1].lower() : both[1].upper());
        helper.assertTrue(vanilla.equals(ours),
                what + " should be [" + vanilla + "] as vanilla has it, but the superconductor is [" + ours + "]");
    }

    @GameTest(template = "empty")
    public void theLowerWireClimbsTheStepLikeVanilla(GameTestHelper helper) {
        buildAndCompare(helper, (h, z, wire) -> placeStep(h, z, wire), new Compare() {
            @Override
            public String name() {
                // The names are padded to nine characters so that the log lines line up.
                return "up-step  ";
            }

            @Override
            public void run(GameTestHelper helper, Measurement[] both) {
                // pin the scenario: if vanilla does NOT climb here, "up" names
                // the wrong thing and the comparison below proves nothing
                helper.assertTrue(sides(both[0].lower()).contains("east=up"),
                        "precondition: vanilla climbs the step, so its lower wire should read east=up, got ["
                                + sides(both[0].lower()) + "]");
                assertSame(helper, "the lower wire's side towards the step", both, true);
                helper.succeed();
            }
        });
    }

    @GameTest(template = "empty")
    public void theUpperWireReachesDownTheStepLikeVanilla(GameTestHelper helper) {
        buildAndCompare(helper, (h, z, wire) -> placeStep(h, z, wire), new Compare() {
            @Override
            public String name() {
                return "down-step";
            }

            @Override
            public void run(GameTestHelper helper, Measurement[] both) {
                assertSame(helper, "the upper wire's side back down the step", both, false);
                assertSame(helper, "the lower wire's side towards the step", both, true);
                helper.succeed();
            }
        });
    }

    @GameTest(template = "empty")
    public void flatRunsAgreeWithVanilla(GameTestHelper helper) {
        buildAndCompare(helper, (h, z, wire) -> {
            for (int x = 0; x <= 3; x++) {
                stone(h, x, 0, z);
            }
            // x=2 is left as air, so the redstone block touches neither wire; the two wires at x=0
            // and x=1 form the run.
            h.setBlock(new BlockPos(3, LOW_Y, z), Blocks.REDSTONE_BLOCK.defaultBlockState());
            placeAsPlayer(h, wire, 0, LOW_Y, z);
            placeAsPlayer(h, wire, 1, LOW_Y, z);
            // Here "upper" holds the second floor wire, not a raised one.
            return new Where(new BlockPos(0, LOW_Y, z), new BlockPos(1, LOW_Y, z), new BlockPos(3, LOW_Y, z));
        }, new Compare() {
            @Override
            public String name() {
                return "flat-run ";
            }

            @Override
            public void run(GameTestHelper helper, Measurement[] both) {
                assertSame(helper, "the first wire", both, true);
                assertSame(helper, "the second wire", both, false);
                helper.succeed();
            }
        });
    }

    @GameTest(template = "empty")
    public void theStepDoesNotChangeWhatTheWiresAreWorth(GameTestHelper helper) {
        buildAndCompare(helper, (h, z, wire) -> placeFedStep(h, z, wire), new Compare() {
            @Override
            public String name() {
                return "step-powr";
            }

            @Override
            public void run(GameTestHelper helper, Measurement[] both) {
                // The sides have to agree before the power values are compared.
                assertSame(helper, "the lower wire's side towards the step", both, true);
                assertSame(helper, "the upper wire's side back down the step", both, false);

                // Pin what vanilla dust reads here.
                int vanillaLower = power(both[0].lower());
                int vanillaUpper = power(both[0].upper());
                // 13 and 14 follow from the path in placeFedStep, where dust loses one per wire
                // after the 15 next to the lever.
                helper.assertTrue(vanillaLower == 13,
                        "precondition: ordinary dust below the fed step should be 15 - 2, got " + vanillaLower);
                helper.assertTrue(vanillaUpper == 14,
                        "precondition: ordinary dust on the step should be 15 - 1, got " + vanillaUpper);

                // The superconductor loses nothing along the run, so both wires stay at 15.
                helper.assertTrue(power(both[1].lower()) == 15,
                        "the superconductor below the fed step loses nothing, so it should be 15, got " + power(both[1].lower()));
                helper.assertTrue(power(both[1].upper()) == 15,
                        "the superconductor on the step loses nothing either, so it should be 15, got " + power(both[1].upper()));
                helper.succeed();
            }
        });
    }
}
