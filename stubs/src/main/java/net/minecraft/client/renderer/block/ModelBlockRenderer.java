// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer.block;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** Puts a model's quads into a vertex consumer: tinted by the block colour, lit by the level's light. */
public class ModelBlockRenderer {
    private final BlockColors blockColors;

    public ModelBlockRenderer(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    /** A block in the level: each side's quads (skipped behind a solid neighbour when checkSides), then the rest. */
    public void tesselateBlock(BlockGetter level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
            VertexConsumer consumer, boolean checkSides, RandomSource random, long seed, int packedOverlay) {
        for (Direction side : Direction.values()) {
            random.setSeed(seed);
            List<BakedQuad> quads = model.getQuads(state, side, random, ModelData.EMPTY, null);
            BlockPos next = pos.relative(side);
            // Skips a face only when the neighbour is solid-rendered. Minecraft instead asks
            // Block.shouldRenderFace, which also compares the occlusion shapes of both blocks.
            if (quads.isEmpty() || checkSides && level.getBlockState(next).isSolidRender(level, next)) {
                continue;
            }
            // Always flat lighting with no ambient occlusion and no per-face shade, unlike
            // Minecraft's tesselateBlock, which can smooth-light the block and darkens flat faces
            // by direction.
            putQuads(level, state, pos, pose, consumer, quads, lightAt(level, next), packedOverlay);
        }
        random.setSeed(seed);
        List<BakedQuad> inner = model.getQuads(state, null, random, ModelData.EMPTY, null);
        putQuads(level, state, pos, pose, consumer, inner, lightAt(level, pos), packedOverlay);
    }

    private void putQuads(BlockGetter level, BlockState state, BlockPos pos, PoseStack pose, VertexConsumer consumer,
            List<BakedQuad> quads, int light, int overlay) {
        for (BakedQuad quad : quads) {
            float r = 1.0F, g = 1.0F, b = 1.0F;
            if (quad.isTinted()) {
                int tint = blockColors.getColor(state, level, pos, quad.getTintIndex());
                r = (tint >> 16 & 0xFF) / 255.0F;
                g = (tint >> 8 & 0xFF) / 255.0F;
                b = (tint & 0xFF) / 255.0F;
            }
            consumer.putBulkData(pose.last(), quad, r, g, b, 1.0F, light, overlay);
        }
    }

    private static int lightAt(BlockGetter level, BlockPos pos) {
        if (level instanceof Level world) {
            return LightTexture.pack(world.getBrightness(LightLayer.BLOCK, pos), world.getBrightness(LightLayer.SKY, pos));
        }
        return LightTexture.FULL_BRIGHT;
    }

    /** A model on its own (no level): every quad at the given colour and light. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, @Nullable BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData data,
            @Nullable RenderType renderType) {
        RandomSource random = RandomSource.create();
        for (Direction side : Direction.values()) {
            random.setSeed(42L);
            putModelQuads(pose, consumer, model.getQuads(state, side, random, data, renderType), red, green, blue,
                    packedLight, packedOverlay);
        }
        random.setSeed(42L);
        putModelQuads(pose, consumer, model.getQuads(state, null, random, data, renderType), red, green, blue,
                packedLight, packedOverlay);
    }

    private static void putModelQuads(PoseStack.Pose pose, VertexConsumer consumer, List<BakedQuad> quads, float red,
            float green, float blue, int light, int overlay) {
        for (BakedQuad quad : quads) {
            if (quad.isTinted()) {
                consumer.putBulkData(pose, quad, red, green, blue, 1.0F, light, overlay);
            } else {
                consumer.putBulkData(pose, quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
    }
}
