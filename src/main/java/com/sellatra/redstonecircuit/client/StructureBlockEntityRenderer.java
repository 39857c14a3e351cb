/*
 * Draws a placed structure block from its preview, or as a plain block when there is nothing to
 * show. With a level and a preview holding cells, it asks StructurePreviewGeometry for the cells
 * at the block's position and size and draws them in full detail, timed by game time and partial
 * tick. Sync-group lines are added for a goggle wearer who sees the block, and each preview draw
 * is reported to StructureRenderLog.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws the structure's preview as the <em>placed</em> block entity.
 *
 * <p>The cells come from {@link StructurePreviewGeometry}. When there is no level, no preview or nothing to draw,
 * the block is drawn as a single block like any other.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureBlockEntityRenderer implements BlockEntityRenderer<StructureBlockEntity> {

    /**
     * Shared by the single-block fallback and the preview drawing.
     */
    private final BlockRenderDispatcher dispatcher;

    public StructureBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.dispatcher = context.getBlockRenderDispatcher();
    }

    @Override
    public void render(StructureBlockEntity product, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        Level level = product.getLevel();
        StructurePreview preview = product.preview();
        // No level, no preview, or a preview with zero cells: draw the block state as a normal
        // block so it never turns invisible.
        if (level == null || preview == null || preview.cellCount() == 0) {
            dispatcher.renderSingleBlock(product.getBlockState(), pose, buffers, packedLight, packedOverlay);
            return;
        }

        List<StructurePreviewGeometry.Cell> cells = StructurePreviewGeometry.cells(level, preview,
                product.getBlockPos(), product.size());
        // A preview with cells can still yield an empty cell list here; falling back again keeps
        // the block visible.
        if (cells.isEmpty()) {
            dispatcher.renderSingleBlock(product.getBlockState(), pose, buffers, packedLight, packedOverlay);
            return;
        }

        // The "placed" tag and FULL detail tell the geometry this is the block-entity draw;
        // movement comes from StructureLiveViews at this position.
        StructurePreviewGeometry.draw(pose, buffers, cells, preview, dispatcher,
                StructureLiveViews.movesAt(product.getBlockPos()), level.getGameTime(), partialTick, product.size(),
                product.getBlockPos(), "placed", StructurePreviewGeometry.Detail.FULL);

        // Group lines are shown only to a goggle wearer who can see this block.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && RCRegistry.isWearingGoggles(player) && level instanceof ClientLevel seen
                && SyncGroupLines.seesBlock(seen, product.getBlockPos())) {
            StructurePreviewGeometry.drawGroupLines(pose, buffers, preview, product.size(), product.groupTorches());
        }

        // Only reached when cells were drawn, since both fallbacks return before this.
        StructureRenderLog.drew(preview, cells.size(), "inside the placed block");
    }
}
