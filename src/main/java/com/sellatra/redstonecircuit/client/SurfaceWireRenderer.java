/*
 * Draws surface wires as a block entity renderer. For each face the state lists, it walks that
 * face's four ring directions and tessellates one flat strip model for each slot that should show.
 * Model names come from a per-prefix cache filled on first use. The models are fetched from the
 * model manager on every draw, so they must already be registered as standalone models.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 贴片导线的方块实体渲染器：逐个贴面、逐个槽位画出需要显示的那段平贴模型。
 */
public final class SurfaceWireRenderer implements BlockEntityRenderer<SurfaceWireEntity> {
    /**
     * 沿贴面法线外抬的幅度，防 Z-fighting。
     */
    private static final float LIFT = 0.003f;

    /**
     * (前缀, 朝向, 槽) → 模型名的缓存，免得每帧渲染都拼字符串。
     */
    private static final Map<String, String[][]> NAMES = new HashMap<>();

    /**
     * The first request for a prefix builds its whole 6×4 name table, and later calls only index
     * into it. Rows are laid out by Direction ordinal, so face.ordinal() picks the row and slot
     * 0–3 picks the column; a slot outside 0–3 throws ArrayIndexOutOfBoundsException.
     */
    private static String nameOf(String prefix, Direction face, int slot) {
        return NAMES.computeIfAbsent(prefix, key -> {
            String[][] names = new String[6][];
            for (Direction each : Direction.values()) {
                String[] perFace = new String[4];
                for (int index = 0; index < 4; index++) {
                    perFace[index] = key + each.getName() + "_flat_" + index;
                }
                names[each.ordinal()] = perFace;
            }
            return names;
        })[face.ordinal()][slot];
    }

    public SurfaceWireRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SurfaceWireEntity wire, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight, int packedOverlay) {
        Level level = wire.getLevel();
        // Nothing is drawn while the entity has no level, since the connection checks below read
        // neighbours from it.
        if (level == null) return;
        BlockState state = wire.getBlockState();
        // The state is checked before the SurfaceWireBlock helpers read its properties, so a
        // position now holding another block is skipped.
        if (!(state.getBlock() instanceof SurfaceWireBlock)) return;
        BlockPos pos = wire.getBlockPos();
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        // A fresh random is made for each draw, and the fixed seed 42L passed below keeps any
        // random model choice the same every frame.
        RandomSource random = RandomSource.create();
        String grade = SurfaceWireBlock.stripPrefixOf(state);
        for (Direction face : SurfaceWireBlock.faces(state)) {
            // The offset follows the opposite of face, so each strip moves LIFT (0.003 blocks)
            // that way; for face DOWN it rises by 0.003.
            Direction out = face.getOpposite();
            for (int slot = 0; slot < 4; slot++) {
                Direction towards = SurfaceWireBlock.ring(face).get(slot);
                // 该向已连接、朝该向需要绘制、或同格该面也贴着线时才画这一槽
                if (!(SurfaceWireBlock.joined(level, pos, face, towards)
                        || SurfaceWireBlock.drawsTowards(level, pos, towards)
                        || SurfaceWireBlock.hasFace(state, towards))) continue;
                // Push and pop keep one slot's lift from adding onto the next slot's or the next
                // face's.
                pose.pushPose();
                pose.translate(out.getStepX() * LIFT, out.getStepY() * LIFT, out.getStepZ() * LIFT);
                BakedModel model = modelFor(nameOf(grade, face, slot));
                dispatcher.getModelRenderer().tesselateBlock(level, model, state, pos, pose,
                        buffers.getBuffer(RenderType.cutout()), false, random, 42L, packedOverlay);
                pose.popPose();
            }
        }
    }

    /**
     * Each call builds a new ModelResourceLocation with the same namespace and "standalone"
     * variant used at registration.
     */
    private static BakedModel modelFor(String path) {
        return Minecraft.getInstance().getModelManager().getModel(
                new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("redstonecircuit", path),
                        "standalone"));
    }
}
