// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Draws single blocks. No model files are read: each block state's model is a plain unit cube in the solid layer. */
public class BlockRenderDispatcher {
    private final BlockColors blockColors;
    private final ModelBlockRenderer modelRenderer;
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BlockRenderDispatcher(BlockColors blockColors) {
        this.blockColors = blockColors;
        this.modelRenderer = new ModelBlockRenderer(blockColors);
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state, key -> SimpleBakedModel.cube(RenderType.solid()));
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** A block outside the level (an item, a miniature): its model tinted by tint 0, in entity render types. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        BakedModel model = getBlockModel(state);
        int tint = blockColors.getColor(state, null, null, 0);
        float r = (tint >> 16 & 0xFF) / 255.0F, g = (tint >> 8 & 0xFF) / 255.0F, b = (tint & 0xFF) / 255.0F;
        for (RenderType type : model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)) {
            modelRenderer.renderModel(pose.last(), buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)),
                    state, model, r, g, b, packedLight, packedOverlay, ModelData.EMPTY, type);
        }
    }
}
