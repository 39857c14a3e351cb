package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.InnerRedstoneNode;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PayloadLimits;
import com.sellatra.redstonecircuit.structure.StructureCapture;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructureRelease;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The second half of the feature: a layout comes back out of the bottle.
 *
 * <p>The test that matters is the round trip - capture a small structure,
 * release it somewhere else, and compare it against what was there before.
 *
 * <p>Three targets, one per test:
 * <ul>
 *   <li>the round trip itself,</li>
 *   <li>the refusal over an occupied target, which must say the number and
 *       have written nothing, followed by the same target with the guard off,
 *       which must be released into,</li>
 *   <li>and a rate of one block per tick, proving the release is spread over
 *       ticks.</li>
 * </ul>
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureReleaseGameTest {

	/*
	 * The source box is relative to the test; the release targets are absolute
	 * positions far away from it and from each other.
	 */
	private static final BlockPos FROM = new BlockPos(1, 2, 1);
	/**
	 * FROM (1,2,1) to TO (3,3,3) is inclusive, giving 3x2x3 = 18 cells. This must match SIZE.
	 */
	private static final BlockPos TO = new BlockPos(3, 3, 3);
	/**
	 * Each test gets its own target far from the test area. The targets are 200 blocks apart in z,
	 * so no release overlaps another.
	 */
	private static final BlockPos TARGET_A = new BlockPos(120_000, 100, 120_000);
	private static final BlockPos TARGET_B = new BlockPos(120_000, 100, 120_200);
	private static final BlockPos TARGET_C = new BlockPos(120_000, 100, 120_400);
	/**
	 * Used by clearTarget and dump, which assume the captured box has exactly this size.
	 */
	private static final Vec3i SIZE = new Vec3i(3, 2, 3);

	/** Stone, a chest with diamonds, dust, a retaining repeater and one of our own components. */
	private static void buildRegion(final GameTestHelper helper, final ServerLevel level,
									final BlockPos relativeFrom) {
		// Only the z=0 slice is built: stone, chest, wire on y=0 and stone, repeater, stone on
		// y=1. The rest of the box stays as the template left it.
		helper.setBlock(relativeFrom, Blocks.STONE);
		helper.setBlock(relativeFrom.offset(1, 0, 0), Blocks.CHEST);
		helper.setBlock(relativeFrom.offset(2, 0, 0), Blocks.REDSTONE_WIRE);
		helper.setBlock(relativeFrom.offset(0, 1, 0), Blocks.STONE);
		helper.setBlock(relativeFrom.offset(1, 1, 0), RCRegistry.RETAINING_REPEATER.get());
		helper.setBlock(relativeFrom.offset(2, 1, 0), Blocks.STONE);
		// A context shell just outside the captured box.
		helper.setBlock(relativeFrom.offset(-1, 0, 0), Blocks.OBSIDIAN);

		// The chest only gets its diamonds if its block entity exists right after setBlock.
		if (level.getBlockEntity(helper.absolutePos(relativeFrom.offset(1, 0, 0)))
				instanceof final ChestBlockEntity chest) {
			chest.setItem(0, new ItemStack(Items.DIAMOND, 3));
		}
		// One of our own component types, somewhere the round trip
		// has to reproduce it.
		InnerRedstoneStore.get(level).getOrCreate(helper.absolutePos(relativeFrom))
				.setSlot(InnerRedstoneNode.of(ComponentType.DUST).slot());
	}

	/**
	 * Writes air over the whole target box in y, z, x order, so the release starts from an empty
	 * target.
	 */
	private static void clearTarget(final ServerLevel level, final BlockPos target) {
		for (int y = 0; y < SIZE.getY(); y++) {
			for (int z = 0; z < SIZE.getZ(); z++) {
				for (int x = 0; x < SIZE.getX(); x++) {
					level.setBlock(target.offset(x, y, z),
							Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
			}
		}
	}

	/** A real capture, asserted allowed - the whole suite stands on this. */
	private static StructurePayload capture(final GameTestHelper helper, final ServerLevel level,
											final BlockPos from, final BlockPos to) {
		// This is a cut: the first test asserts the source is air afterwards. The assertion throws
		// on refusal, so captured() is only reached for an allowed result.
		final StructureCapture.Result result = StructureCapture.capture(level,
				new StructureCapture.Request(from, to, IoMode.ACTIVATION_FACES,
						"round trip", true, true, null),
				new StructureCapture.Limits(PayloadLimits.DEFAULT, Set.of(), 1));
		helper.assertTrue(result.allowed(), "the round trip needs a capture first: " + result.refusal());
		return result.captured().payload();
	}

	/**
	 * Block names only, without properties, in y, z, x order. It exists only to make failure
	 * messages show the whole region.
	 */
	private static String dump(final ServerLevel level, final BlockPos target) {
		final StringBuilder out = new StringBuilder();
		for (int y = 0; y < SIZE.getY(); y++) {
			for (int z = 0; z < SIZE.getZ(); z++) {
				for (int x = 0; x < SIZE.getX(); x++) {
					out.append('(').append(x).append(',').append(y).append(',').append(z)
							.append(')')
							.append(level.getBlockState(target.offset(x, y, z))
									.getBlock().getName().getString())
							.append(' ');
				}
			}
		}
		return out.toString();
	}

	/**
	 * Each cell is checked twice. The payload must still describe the pre-capture state, so a
	 * release does not consume it, and the world at the target must match.
	 */
	private static void assertMatches(final GameTestHelper helper, final StructurePayload payload,
									  final ServerLevel level, final BlockPos target,
									  final BlockState[] before, final StructureCapture.Box box) {
		for (int y = 0; y < box.size().getY(); y++) {
			for (int z = 0; z < box.size().getZ(); z++) {
				for (int x = 0; x < box.size().getX(); x++) {
					// The before array is filled with the same box.index, so both sides refer to
					// the same cell.
					final BlockState expected = before[box.index(x, y, z)];
					final BlockState actual = StructureRelease.stateAt(payload, level, x, y, z);
					helper.assertTrue(actual != null && actual.equals(expected),
							"the payload must still describe " + expected + " at "
									+ x + "," + y + "," + z + ", got " + actual);
					final BlockState world = level.getBlockState(target.offset(x, y, z));
					helper.assertTrue(world.equals(expected),
							"the world at " + x + "," + y + "," + z + " must be " + expected
									+ " after the release, got " + world
									+ ". Region: " + dump(level, target));
				}
			}
		}
	}

	/**
	 * The headline property: blocks, facing and block-entity data must all
	 * survive capture → payload → release, compared against what was there
	 * before.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public void captureThenReleaseRestoresTheWorldBlockForBlock(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		buildRegion(helper, level, FROM);
		clearTarget(level, TARGET_A);
		// Snapshot the source before the cut, in absolute coordinates.
		final BlockPos from = helper.absolutePos(FROM);
		final BlockPos to = helper.absolutePos(TO);
		final BlockPos target = TARGET_A;
		final StructureCapture.Box box = StructureCapture.Box.of(from, to);
		// The snapshot has to be taken before the capture, because the cut clears the source.
		final BlockState[] before = new BlockState[box.volume()];
		for (int y = 0; y < box.size().getY(); y++) {
			for (int z = 0; z < box.size().getZ(); z++) {
				for (int x = 0; x < box.size().getX(); x++) {
					before[box.index(x, y, z)] = level.getBlockState(from.offset(x, y, z));
				}
			}
		}
		final StructurePayload payload = capture(helper, level, from, to);
		// The capture is a cut: the source is cleared.
		helper.assertTrue(level.getBlockState(from).isAir(), "the cut took the source region");

		// A rate of 4096 blocks per tick far exceeds the 18 cells, and three idle ticks give the
		// job room to finish before the checks.
		helper.startSequence()
				.thenExecute(() -> {
					final StructureRelease.Result result = StructureRelease.start(level,
							payload, target, true, new StructureRelease.Options(4096, true));
					helper.assertTrue(result.started(),
							"releasing into an empty target must start: " + result.refusal());
				})
				// Give the release a few ticks before checking.
				.thenIdle(3)
				.thenExecute(() -> {
					assertMatches(helper, payload, level, target, before, box);

					// The chest's contents came back with it.
					if (level.getBlockEntity(target.offset(1, 0, 0)) instanceof final ChestBlockEntity chest) {
						helper.assertTrue(chest.getItem(0).is(Items.DIAMOND)
								&& chest.getItem(0).getCount() == 3,
								"the chest's contents must come back with it, got "
										+ chest.getItem(0));
					} else {
						helper.fail("the released chest must be a chest with a block entity, got "
								+ level.getBlockEntity(target.offset(1, 0, 0)));
					}

					// Our own component types live in the level's store, not in the block:
					// they must come back at the target and be gone from the source.
					final InnerRedstoneNode restored = InnerRedstoneStore.get(level).get(target);
					// The inner component was stored at the source corner, which is cell (0,0,0),
					// so it must reappear at the target position itself.
					helper.assertTrue(restored != null && !restored.isEmpty(),
							"our own component inside the host block must come back too - "
									+ "it lives in the level's store, not in the block");
					// A null or empty entry both count as gone.
					final InnerRedstoneNode source = InnerRedstoneStore.get(level).get(from);
					helper.assertTrue(source == null || source.isEmpty(),
							"and it must not still be sitting where it was captured from");

					// The context shell was never part of the capture, so release
					// must not have invented it.
					helper.assertTrue(level.getBlockState(target.offset(-1, 0, 0)).isAir(),
							"the context shell must not be released: it was never part of the capture");
				})
				.thenSucceed();
	}

	/**
	 * The fork in the road. With the guard on, a release over existing blocks
	 * is refused, and the refusal says how many blocks would be lost and which
	 * setting decides. With the guard off the same target is released into,
	 * as vanilla's structure block would.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public void releaseAsksBeforeOverwritingAndSaysHowMuch(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		buildRegion(helper, level, FROM);
		clearTarget(level, TARGET_B);
		final BlockPos from = helper.absolutePos(FROM);
		final BlockPos to = helper.absolutePos(TO);
		final BlockPos target = TARGET_B;

		final StructurePayload payload = capture(helper, level, from, to);

		// Two existing blocks inside what the structure covers.
		level.setBlock(TARGET_B.offset(0, 1, 0), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
		level.setBlock(TARGET_B.offset(2, 1, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), Block.UPDATE_ALL);

		// With the guard on, the gold and diamond blocks are the two conflicts the message must
		// count.
		final StructureRelease.Options guarded = new StructureRelease.Options(4096, true);
		// This call must be checked before anything else touches the target, so the gold block
		// proves nothing was written.
		final StructureRelease.Result refused = StructureRelease.start(level, payload, target, false, guarded);
		helper.assertTrue(!refused.started(), "with blocks in the way the release must ask first");
		helper.assertTrue(refused.refusal().contains("2 block(s)"),
				"and say how many it would destroy, got: " + refused.refusal());
		helper.assertTrue(refused.refusal().contains("structureReleaseConflictGuard"),
				"and name the setting that decides it, got: " + refused.refusal());
		helper.assertTrue(level.getBlockState(target.offset(0, 1, 0)).is(Blocks.GOLD_BLOCK),
				"and nothing may have been written yet");

		// The same target, guard off: released into.
		final StructureRelease.Result ungated =
				StructureRelease.start(level, payload, target, false, new StructureRelease.Options(4096, false));
		// The same payload is reused after the refusal, so a refused start must leave it usable.
		helper.assertTrue(ungated.started(), "with the guard off the same target is released into: " + ungated.refusal());

		// Give the release a few ticks before checking.
		helper.startSequence()
				.thenIdle(3)
				.thenExecute(() -> {
					// Expected states come from the payload rather than being hard-coded, so this
					// checks overwrite behaviour, not the layout.
					helper.assertTrue(level.getBlockState(target.offset(0, 1, 0))
									.equals(StructureRelease.stateAt(payload, level, 0, 1, 0)),
							"the gold block must have been overwritten by the structure's own block, "
									+ "as vanilla's structure block would; region: " + dump(level, target));
					helper.assertTrue(level.getBlockState(target.offset(2, 1, 0))
									.equals(StructureRelease.stateAt(payload, level, 2, 1, 0)),
							"and so must the diamond block; region: " + dump(level, target));
					// The structure's block at that spot is stone.
					helper.assertTrue(level.getBlockState(target.offset(0, 1, 0)).is(Blocks.STONE),
							"which for this structure is stone");
				})
				.thenSucceed();
	}

	/**
	 * The rate must bound the work per tick: a structure is released over
	 * ticks, and the job reports that it is not done yet.
	 */
	@GameTest(template = "empty", timeoutTicks = 200)
	public void aReleaseSpreadsOverTicksAndReportsProgress(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		buildRegion(helper, level, FROM);
		clearTarget(level, TARGET_C);
		final BlockPos from = helper.absolutePos(FROM);
		final BlockPos to = helper.absolutePos(TO);
		final BlockPos target = TARGET_C;
		final StructurePayload payload = capture(helper, level, from, to);

		// One block per tick against 18 cells means the job needs about 18 ticks.
		final StructureRelease.Result started = StructureRelease.start(level, payload,
				target, true, new StructureRelease.Options(1, true));
		helper.assertTrue(started.started(), started.refusal());
		// The job handle is kept so progress can be read while the release runs.
		final StructureRelease.Job job = started.job();

		helper.startSequence()
				.thenIdle(2)
				.thenExecute(() -> {
					// After two ticks at one per tick, at least one block is placed and the job is
					// not yet at 18.
					helper.assertTrue(job.placed() >= 1 && job.placed() < job.total(),
							"after two ticks a one-block-per-tick release must be part way "
									+ "through, at " + job.placed() + "/" + job.total());
					helper.assertTrue(level.getBlockState(target.offset(2, 1, 2)).isAir(),
							"and it must not have written the whole thing at once; region: "
									+ dump(level, target));
				})
				.thenIdle(25)
				.thenExecute(() -> {
					// 2 + 25 ticks covers 18 placements at one per tick.
					helper.assertTrue(job.done(),
							"after 25 more ticks it must be finished, at "
									+ job.placed() + "/" + job.total());
					// A finished job must also leave the shared job list.
					helper.assertTrue(StructureRelease.jobs().isEmpty(), "and no longer be a running job");
					// Cell (0,0,0) is the stone, so this confirms the payload was actually
					// written.
					helper.assertTrue(level.getBlockState(target)
									.equals(StructureRelease.stateAt(payload, level, 0, 0, 0)),
							"with the structure actually in the world; region: " + dump(level, target));
				})
				.thenSucceed();
	}
}
