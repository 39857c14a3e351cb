package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.pocket.PocketPlots;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A plot claimed before a restart comes back as that plot after it: restored
 * from the save, its cell reserved, charged to the budget again and with its
 * owner recorded. Once its owner no longer claims it, the sweep reclaims it.
 *
 * <p>This forgets the grid and the table the way a restart does, and looks at
 * all of these things.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class PocketPlotPersistenceGameTest {
    /**
     * Relative to the test structure; helper.absolutePos turns it into the level position the plot
     * records as its owner.
     */
    private static final BlockPos PRODUCT = new BlockPos(2, 2, 2);

    @GameTest(template = "empty", timeoutTicks = 200)
    public void aPlotSurvivesARestartAndIsReclaimedWhenItsOwnerIsGone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos ownerPos = helper.absolutePos(PRODUCT);

        // A product placed and given a plot.
        helper.setBlock(PRODUCT, RCRegistry.STRUCTURE.get());
        if (!(level.getBlockEntity(ownerPos) instanceof StructureBlockEntity product)) {
            helper.fail("the placed structure must have a block entity");
            return;
        }
        // The block entity gets a structure before it gets a plot, so it looks like a real product
        // when the plot table is reloaded.
        product.setStructure(UUID.randomUUID(), "persisted", new Vec3i(3, 2, 3), IoMode.ACTIVATION_FACES, 0);

        PocketSpace space = PocketSpace.of(level);
        // A size-3 claim without a context shell, owned by the product's position.
        PocketSpace.Plotted claimed = space.claim(3, false, level.dimension(), ownerPos);
        helper.assertTrue(claimed.allowed(), "claiming a cell must work: " + claimed.refusal());
        int plot = claimed.plot().index();
        // The owner's plot index is what counts as "still claiming" it. Without it, the reload
        // below would reclaim the plot.
        product.setPlotIndex(plot);

        // --- The restart. Nothing of the pocket is in memory. --------------------
        PocketSpace.forgetAll();
        // After forgetAll, of() rebuilds the pocket from the save, so every check below reads
        // restored state.
        PocketSpace after = PocketSpace.of(level);

        helper.assertTrue(after.plots().containsKey(plot),
                "the plot must come back from the save, plot table now " + after.plots().keySet());
        helper.assertTrue(after.allocator().isLive(plot), "and its cell must be reserved, so nothing else is given it");
        // At least one rather than exactly one, because other tests share this level and may hold
        // plots of their own.
        helper.assertTrue(after.budget().usedPockets() >= 1,
                "and it must be charged to the budget again, or the limits would drift upwards");
        PocketPlots.Entry entry = PocketPlots.get(level).entry(plot);
        helper.assertTrue(entry != null && ownerPos.equals(entry.ownerPos()),
                "with its owner recorded, which is how it can be reclaimed later");

        // The restored cell is genuinely held: a fresh claim must not be given it.
        PocketSpace.Plotted second = after.claim(3, false, level.dimension(), ownerPos);
        helper.assertTrue(second.allowed(), second.refusal());
        helper.assertTrue(second.plot().index() != plot,
                "a restored plot's cell must never be claimed twice, got " + second.plot().index());

        // --- The owner is gone. ---------------------------------------------------
        product.setPlotIndex(-1);
        // The owner now points at no plot, so this second reload is where the sweep must drop it.
        PocketSpace.forgetAll();
        PocketSpace swept = PocketSpace.of(level);

        helper.assertTrue(!swept.plots().containsKey(plot),
                "a plot whose owner no longer claims it must be reclaimed by the sweep, plots now "
                        + swept.plots().keySet());
        helper.assertTrue(PocketPlots.get(level).entry(plot) == null,
                "and forgotten in the saved table, or the next restart would bring it back");
        helper.assertTrue(!swept.allocator().isLive(plot), "with its cell free again");

        // Hands back the extra claim so the shared budget is not left charged; the restored plot
        // was already reclaimed by the sweep.
        PocketSpace.of(level).release(second.plot().index());
        helper.succeed();
    }
}
