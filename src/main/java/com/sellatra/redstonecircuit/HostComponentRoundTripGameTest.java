/*
 * Tests that a component stored inside a host block survives being captured from one spot and
 * released at another, with the slot-migration switch of the capture turned on and then off. Each
 * test builds three stone blocks and puts a component in the middle one. It captures that span and
 * checks what the payload holds and what stays in the world store. It then starts a release far
 * away and checks the landed middle block a few ticks later. The expected component comes from a
 * second call of the same builder, so the comparison is against an equal but separate slot.
 */
package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.ConnectionState;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureRelease;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runs the whole chain at once - a host block, a component inside it, a capture, a
 * release.
 * <p>
 * The component used here is a busy one: a non-default type, a direction, a delay, a
 * signal that is switched on right now, and its own overrides. The round trip asserts
 * that the same slot arrives, still standing inside the block that was captured.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class HostComponentRoundTripGameTest {

    /**
     * FROM and TO are the capture corners, spanning relative x 1 to 3, which is exactly the three
     * stone blocks placed by buildHost.
     */
    private static final BlockPos FROM = new BlockPos(1, 2, 1);
    private static final BlockPos TO = new BlockPos(3, 2, 1);

    /**
     * Absolute positions, used as given with no helper.absolutePos. The two targets lie 200 blocks
     * apart on z, so the two tests never release onto the same cells.
     */
    private static final BlockPos TARGET_MIGRATED = new BlockPos(120_600, 100, 120_000);
    private static final BlockPos TARGET_IGNORED = new BlockPos(120_600, 100, 120_200);

    /** A busy component: type, facing, delay, power and overrides all set. */
    private static Slot busyComponent() {
        // Starting from a non-default type means a round trip that rebuilt a fresh default slot
        // would fail the type check.
        InnerRedstoneNode node = InnerRedstoneNode.of(ComponentType.DOUBLE_RETAINING_REPEATER);
        Slot slot = node.slot();
        slot.facing = Direction.WEST;
        slot.delay = 3;
        slot.power = 7;
        slot.powered = true;
        // Setting UP on and DOWN off gives forcedOn and forcedOff one entry each, so a swap
        // between the two sets would be caught.
        slot.setConnection(Direction.UP, ConnectionState.ON);
        slot.setConnection(Direction.DOWN, ConnectionState.OFF);
        return slot;
    }

    /**
     * The thing being carried: three blocks with a component standing in the middle one.
     */
    private static void buildHost(GameTestHelper helper, ServerLevel level) {
        for (int x = 0; x <= 2; x++) {
            helper.setBlock(FROM.offset(x, 0, 0), Blocks.STONE);
        }
        helper.setBlock(FROM.offset(1, 0, 0), Blocks.STONE);
        // The store is keyed by absolute position, so the relative middle cell is converted first;
        // its relative position is (2, 2, 1).
        InnerRedstoneStore.get(level)
                .getOrCreate(helper.absolutePos(FROM.offset(1, 0, 0)))
                .setSlot(busyComponent());
    }

    /** Checks the component inside the block at hostPos against the expected one, field by field. */
    private static void assertSameComponent(GameTestHelper helper, Slot expected, BlockPos hostPos) {
        // hostPos is used as is, so callers pass the absolute position of the landed block.
        InnerRedstoneNode found = InnerRedstoneStore.get(helper.getLevel()).get(hostPos);
        helper.assertTrue(found != null && !found.isEmpty(),
                "there must be a component inside the host block at " + hostPos.toShortString()
                + " through the round trip");
        Slot actual = found.slot();

        helper.assertTrue(actual.type == expected.type,
                "the component type must survive, expected " + expected.type + " got " + actual.type);
        helper.assertTrue(actual.facing == expected.facing,
                "its facing must survive, expected " + expected.facing + " got " + actual.facing);
        helper.assertTrue(actual.delay == expected.delay,
                "its delay must survive, expected " + expected.delay + " got " + actual.delay);
        helper.assertTrue(actual.power == expected.power && actual.powered == expected.powered,
                "its power must survive, expected " + expected.power + "/" + expected.powered
                + " got " + actual.power + "/" + actual.powered);
        helper.assertTrue(actual.forcedOn.equals(expected.forcedOn)
                        && actual.forcedOff.equals(expected.forcedOff),
                "its connection overrides must survive, expected on=" + expected.forcedOn
                + " off=" + expected.forcedOff + " got on=" + actual.forcedOn + " off=" + actual.forcedOff);
        // describe() is compared last as a catch-all for any slot state that the field-by-field
        // checks above do not cover.
        helper.assertTrue(actual.describe().equals(expected.describe()),
                "and the whole description must read the same: expected '" + expected.describe()
                + "' got '" + actual.describe() + "'");
    }

    private static StructurePayload capture(GameTestHelper helper, ServerLevel level, boolean migrateSlots) {
        // Both corners are converted to absolute positions; the Limits argument passes
        // migrateSlots through, and that is the only setting that differs between the two tests.
        StructureCapture.Result result = StructureCapture.capture(level,
                new StructureCapture.Request(helper.absolutePos(FROM), helper.absolutePos(TO),
                        IoMode.ACTIVATION_FACES, "host round trip", true, false, null),
                new StructureCapture.Limits(PayloadLimits.DEFAULT, Set.of(), 1, migrateSlots));
        helper.assertTrue(result.allowed(), "the capture must work: " + result.refusal());
        return result.captured().payload();
    }

    /**
     * Through the whole circuit - one host in, one placed back out, the component having
     * travelled in between with slot migration on.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public void aHostBlockKeepsItsComponentThroughCaptureAndRelease(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        buildHost(helper, level);
        // A second call builds an equal but separate slot, because the one stored in the world may
        // be removed by the cut.
        Slot original = busyComponent();

        StructurePayload payload = capture(helper, level, true);
        helper.assertTrue(payload.slotData().size() == 1,
                "the component inside the host block must travel in the payload, got "
                        + payload.slotData().size() + " entr(ies)");
        // Checks that the source cell in the world store has no component left.
        InnerRedstoneNode source = InnerRedstoneStore.get(level)
                .get(helper.absolutePos(FROM.offset(1, 0, 0)));
        helper.assertTrue(source == null || source.isEmpty(),
                "and a cut must take it out of the world store, or it would exist in two places");

        // The assertion further down expects the captured span's minimum corner to land on
        // TARGET_MIGRATED, so the middle block lands at offset (1, 0, 0).
        StructureRelease.Result released = StructureRelease.start(level, payload,
                TARGET_MIGRATED, true, new StructureRelease.Options(4096, true));
        helper.assertTrue(released.started(), released.refusal());

        // start only reports that the release has begun, so the checks wait three idle ticks
        // before looking at the landed block.
        helper.startSequence()
                .thenIdle(3)
                .thenExecute(() -> {
                    assertSameComponent(helper, original, TARGET_MIGRATED.offset(1, 0, 0));

                    // Looks the target up again, this time to tie the check to the captured type
                    // rather than to the expected slot.
                    InnerRedstoneNode target = InnerRedstoneStore.get(level)
                            .get(TARGET_MIGRATED.offset(1, 0, 0));
                    helper.assertTrue(target != null && target.slot().type == ComponentType.DOUBLE_RETAINING_REPEATER,
                            "the component has to be the one that was captured, not a fresh default");
                })
                .thenSucceed();
    }

    /**
     * The other side of the switch: with migration off the same host block leaves the
     * component behind.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public void withoutMigrationTheSameRoundTripLosesIt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        buildHost(helper, level);

        // Same host and capture span as the first test, so the migration flag is the only thing
        // that changes.
        StructurePayload payload = capture(helper, level, false);
        helper.assertTrue(payload.slotData().isEmpty(),
                "with migration off the payload must carry no components at all, got "
                        + payload.slotData().size());
        InnerRedstoneNode source = InnerRedstoneStore.get(level)
                .get(helper.absolutePos(FROM.offset(1, 0, 0)));
        helper.assertTrue(source != null && !source.isEmpty(),
                "with migration off a cut must leave the component where it is, not delete it");

        StructureRelease.Result released = StructureRelease.start(level, payload,
                TARGET_IGNORED, true, new StructureRelease.Options(4096, true));
        helper.assertTrue(released.started(), released.refusal());

        helper.startSequence()
                .thenIdle(3)
                .thenExecute(() -> {
                    // Same lookup as the first test, but here an absent or empty node is the
                    // expected result.
                    InnerRedstoneNode target = InnerRedstoneStore.get(level)
                            .get(TARGET_IGNORED.offset(1, 0, 0));
                    helper.assertTrue(target == null || target.isEmpty(),
                            "with migration off the released host block must be empty inside - "
                                    + "that is the failure the migration exists to prevent");
                    // Checking the stone block separates "block missing" from "block arrived
                    // empty", so this test shows that only the component is left behind.
                    helper.assertTrue(level.getBlockState(TARGET_IGNORED.offset(1, 0, 0))
                                    .is(Blocks.STONE),
                            "while the block itself still arrives");
                })
                .thenSucceed();
    }
}
