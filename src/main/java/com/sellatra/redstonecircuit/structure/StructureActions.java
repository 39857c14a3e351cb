package com.sellatra.redstonecircuit.structure;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Capture and release of a redstone structure controller, answered in the
 * words the player sees.
 */
public final class StructureActions {

    /**
     * Outcome of one action. {@code headline} is one line; {@code details}
     * carries any further lines, and is empty for a refusal and for release.
     */
    public record Result(boolean ok, String headline, List<String> details) {
        static Result refused(String reason) {
            return new Result(false, reason, List.of());
        }

        static Result done(String headline, List<String> details) {
            return new Result(true, headline, List.copyOf(details));
        }
    }

    @Nullable
    public static RedstoneStructureBlockEntity controllerAt(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof RedstoneStructureBlockEntity found ? found : null;
    }

    /**
     * Capture the controller's selected region into its holding slot: test
     * the bounds, refuse regions holding the controller itself or (with
     * physics compat active) a carried block, run the capture under the
     * configured limits, store the result, and hand it to the controller.
     */
    public static Result capture(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos) {
        RedstoneStructureBlockEntity controller = controllerAt(level, pos);
        if (controller == null) {
            return Result.refused("no redstone structure block at " + pos.toShortString());
        }
        if (!controller.isPreviewing()) {
            return Result.refused("no region selected: pick two corners first (/rc structure select ...)");
        }
        PreviewRegion region = controller.preview();
        Optional<String> refusal = region.refusal(
                RCConfig.structurePayloadLimits(), level.getMinBuildHeight(), level.getMaxBuildHeight());
        if (refusal.isPresent()) {
            return Result.refused("refused: " + refusal.get());
        }
        if (region.box().contains(pos)) {
            return Result.refused("refused: the region contains this controller's own block ("
                    + pos.toShortString() + "). A cut would take the controller with it, and the "
                    + "structure would be left with no block that knows its id - move the region "
                    + "off this block and capture again");
        }
        if (PhysicsCompat.active()) {
            // Refuse by naming the block rather than by dropping the carried relation.
            Predicate<BlockPos> carried = candidate -> CarrierStore.isCarried(level, candidate);
            BlockPos firstCarried = firstCarried(region, carried);
            if (firstCarried != null) {
                return Result.refused("refused: the block at " + firstCarried.toShortString()
                        + " is being carried by a moving structure, and a carried block must not travel "
                        + "into a payload with that relation on it - land it first (or leave it out of "
                        + "the region) and capture again");
            }
        }

        // A copy leaves the region in place; it needs the COPY tier, the config switch and a creative player.
        boolean copy = controller.tier() == RedstoneStructureBlockEntity.Tier.COPY
                && RCConfig.structureAllowCopy()
                && player != null && player.isCreative();
        StructureCapture.Request request = new StructureCapture.Request(
                region.min(), region.max(), controller.ioMode(),
                controller.structureName(),
                !copy, RCConfig.structureCaptureContextShell(), pos,
                controller.faces(), controller.manual(), controller.output());
        StructureCapture.Result result = StructureCapture.capture(
                level, request, RCConfig.structureCaptureLimits());
        if (!result.allowed()) {
            return Result.refused("refused: " + result.refusal());
        }
        StructureCapture.Captured captured = result.captured();

        // Store first, hand over second: a filesystem failure leaves the holding untouched.
        try {
            store(level).add(captured.payload());
        } catch (java.io.IOException failed) {
            RCConfig.LOGGER.error("[redstonecircuit] structure capture could not be stored", failed);
            if (!copy) {
                // The cut has already emptied the region: its payload puts it back.
                StructureRelease.start(level, captured.payload(), region.min(), true,
                        RCConfig.structureReleaseOptions());
            }
            return Result.refused("the capture could not be written to this save: " + failed
                    + (copy ? "" : "; the cut blocks are put back"));
        }

        StructureProductData product = StructureProductData.of(captured.payload(),
                RCConfig.structurePreviewBytes(), RCConfig.structurePreviewCells());
        controller.setPending(product);
        controller.endPreview();
        String headline = (copy ? "copied " : "cut ") + captured.volume()
                + " block(s) into " + product.name() + " (" + product.id() + ")";
        return Result.done(headline, List.of(
                "palette " + captured.paletteSize()
                        + ", block entities " + captured.blockEntities()
                        + ", our components " + captured.slotEntries()
                        + ", shell " + captured.shellBlocks()
                        + ", nesting " + captured.nestingDepth(),
                "preview: " + describe(product)));
    }

    /**
     * Begin releasing this controller's pending payload at {@code target}.
     * The holding is kept until the release has started, so a refused
     * release loses nothing; {@code MISSING} tells the player the payload
     * file could not be read from this save.
     */
    public static Result release(ServerLevel level, @Nullable ServerPlayer player, BlockPos pos, BlockPos target) {
        RedstoneStructureBlockEntity controller = controllerAt(level, pos);
        if (controller == null) {
            return Result.refused("no redstone structure block at " + pos.toShortString());
        }
        StructureProductData pending = controller.pending();
        if (pending == null) {
            return Result.refused("this controller is holding nothing: capture something first (/rc structure capture)");
        }
        StructurePayload payload = store(level).loadOrNull(pending.id());
        if (payload == null) {
            return Result.refused("MISSING: no readable structure " + pending.id()
                    + " in this save. It came from another save (or its file is gone), so it cannot be "
                    + "released - import the file or capture it again");
        }
        StructureRelease.Result result = StructureRelease.start(
                level, payload, target, true, RCConfig.structureReleaseOptions());
        if (!result.started()) {
            return Result.refused("not yet: " + result.refusal());
        }
        controller.setPending(null);
        controller.endPreview();
        StructureRelease.Job job = result.job();
        int ticks = (job.total() + RCConfig.structureReleaseOptions().blocksPerTick() - 1)
                / RCConfig.structureReleaseOptions().blocksPerTick();
        return Result.done("releasing " + job.name() + ": " + job.total() + " block(s) into "
                + job.origin().toShortString() + ", spread over about " + ticks + " tick(s)", List.of());
    }

    /** The one-line description of a preview. */
    public static String describe(StructureProductData data) {
        return data.preview() == null
                ? "none (this description cannot draw itself - the missing-placeholder case)"
                : data.preview().describe();
    }

    @Nullable
    static BlockPos firstCarried(PreviewRegion region, Predicate<BlockPos> carried) {
        for (int y = 0; y < region.size().getY(); y++) {
            for (int z = 0; z < region.size().getZ(); z++) {
                for (int x = 0; x < region.size().getX(); x++) {
                    BlockPos cell = region.min().offset(x, y, z);
                    if (carried.test(cell)) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    private static StructureWorldStore store(ServerLevel level) {
        return StructureWorldStore.of(level.getServer(), RCConfig.structurePayloadLimits());
    }

    private StructureActions() {
    }
}
