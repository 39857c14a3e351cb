package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Renders a structure carrier item as the structure it holds, drawn from its
 * preview. A carrier holding no preview, or one whose preview yields no cells
 * at the current detail, draws as the plain structure block.
 *
 * <p>The geometry comes from the shared {@link StructurePreviewGeometry}.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Built on the first call from the client's block entity dispatcher and model set; every later
     * call returns the same object.
     */
    private static StructureItemRenderer INSTANCE;

    /** The shared renderer, created on first use. */
    public static StructureItemRenderer instance() {
        if (INSTANCE == null) {
            Minecraft mc = Minecraft.getInstance();
            INSTANCE = new StructureItemRenderer(mc.getBlockEntityRenderDispatcher(), mc.getEntityModels());
        }
        return INSTANCE;
    }

    private StructureItemRenderer(BlockEntityRenderDispatcher blockEntities, EntityModelSet models) {
        super(blockEntities, models);
    }

    /** A short name for the display context, passed to the draw and the render log. */
    private static String site(ItemDisplayContext context) {
        // The switch has no default, so it must name every ItemDisplayContext constant or it will
        // not compile.
        return switch (context) {
            case FIRST_PERSON_RIGHT_HAND -> "fp-r";
            case FIRST_PERSON_LEFT_HAND -> "fp-l";
            case THIRD_PERSON_RIGHT_HAND -> "tp-r";
            case THIRD_PERSON_LEFT_HAND -> "tp-l";
            case GUI -> "gui";
            case GROUND -> "ground";
            case FIXED -> "fixed";
            case HEAD -> "head";
            case NONE -> "none";
        };
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
                             int packedLight, int packedOverlay) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        StructureProductData data = RCRegistry.structureOf(stack);
        StructurePreview preview = data == null ? null : data.preview();
        Level level = Minecraft.getInstance().level;
        // The plain block is drawn for no carrier data, no preview, a preview with zero cells, or
        // no client level, because the cells are read against a level.
        if (preview == null || preview.cellCount() == 0 || level == null) {
            blocks.renderSingleBlock(RCRegistry.STRUCTURE.get().defaultBlockState(), pose, buffers,
                    packedLight, packedOverlay);
            return;
        }
        // The ICON detail is asked for and passed through effective, which may pick another tier;
        // that one tier is used for both the cell list and the draw, so the two agree.
        StructurePreviewGeometry.Detail tier = StructurePreviewGeometry.effective(
                StructurePreviewGeometry.Detail.ICON);
        List<StructurePreviewGeometry.Cell> layer = StructurePreviewGeometry.cells(level, preview, tier);
        // The preview can have cells while this tier yields none, so the plain block is needed
        // here too.
        if (layer.isEmpty()) {
            // Nothing to draw at this detail: fall back to the plain block.
            blocks.renderSingleBlock(RCRegistry.STRUCTURE.get().defaultBlockState(), pose, buffers,
                    packedLight, packedOverlay);
            return;
        }
        String site = site(context);
        StructurePreviewGeometry.draw(pose, buffers, layer, preview, blocks, null, 0L, 0f, null, null, site, tier);
        // The log gets the same site name and the count of cells actually drawn.
        StructureRenderLog.drew(preview, layer.size(), site);
    }

}
