package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.pocket.PocketSounds;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A sound inside a claimed plot is heard at the structure block that owns it.
 *
 * <p>What this pins is that {@code PocketSounds.worldSource} maps a position
 * inside a plot to the plot's stored owner position and dimension, that a
 * position outside every plot has no source, and that once the owner block is
 * broken the plot's stale record no longer gives one.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class StructureSoundBridgeGameTest {

	/**
	 * Test-relative position. It is converted with absolutePos before use.
	 */
	private static final BlockPos PRODUCT = new BlockPos(2, 2, 2);

	/** The noise itself needs a client; the mapping does not. */
	@GameTest(template = "empty")
	public void aSoundInsideAPlotIsHeardAtItsOwnerBlock(final GameTestHelper helper) {
		final ServerLevel level = helper.getLevel();
		final BlockPos productPos = helper.absolutePos(PRODUCT);
		level.setBlock(productPos, RCRegistry.STRUCTURE.get().defaultBlockState(), Block.UPDATE_ALL);
		helper.assertTrue(level.getBlockEntity(productPos) instanceof StructureBlockEntity,
				"the product block has to be there for the plot to have an owner");

		// The product position is passed as the owner, so a lookup inside the plot must lead back
		// to it.
		final PocketSpace.Plotted claimed =
				PocketSpace.of(level).claim(3, false, level.dimension(), productPos);
		// Every later check reads claimed.plot(), so a refused claim stops the test here with its
		// reason.
		helper.assertTrue(claimed.plot() != null, "a plot has to be claimable here: " + claimed.refusal());

		/* A point inside the plot, one block in from its origin. */
		final BlockPos origin = claimed.plot().origin();
		// One block in from the origin on every axis puts the point inside the plot rather than on
		// its corner.
		final Vec3 inside = Vec3.atCenterOf(origin.offset(1, 1, 1));
		final Optional<PocketSounds.Source> heard = PocketSounds.worldSource(level, inside);
		helper.assertTrue(heard.isPresent(),
				"a sound at " + inside + " is inside the plot, so it has an owner");
		helper.assertTrue(heard.get().pos().equals(productPos),
				"and it is heard at the owner block, got " + heard.get().pos().toShortString());
		helper.assertTrue(heard.get().dimension().equals(level.dimension()),
				"on the owner's own level, got " + heard.get().dimension().location());

		/* Outside every plot is nobody's sound. */
		helper.assertTrue(PocketSounds.worldSource(level, Vec3.atCenterOf(productPos.north(200))).isEmpty(),
				"a sound outside every claimed plot belongs to no structure");

		/*
		 * The owner block is gone. The plot still remembers the position, but
		 * that record must not produce a sound any more.
		 */
		level.setBlock(productPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		// The plot record is unchanged, and the point is the same as before. Only the missing
		// owner block makes the source empty, so the lookup has to check that the owner is still
		// there.
		helper.assertTrue(PocketSounds.worldSource(level, inside).isEmpty(),
				"with the owner block gone the plot's record is stale, and a stale record must not speak");
		helper.succeed();
	}
}
