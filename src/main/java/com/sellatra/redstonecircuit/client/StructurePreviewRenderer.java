/*
 * Outlines, in the world, the region of each structure preview in the player's current dimension,
 * at the AFTER_TRANSLUCENT_BLOCKS render stage. The borders come from StructurePreviewClient for
 * that dimension, and each one is drawn as a line box in camera-relative coordinates into a
 * short-lived immediate buffer. Armed borders are coloured by what they will do and get a second,
 * slightly larger box. The pose is restored and the lines are flushed on every exit, even when
 * drawing throws.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.network.StructurePreviews;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Outlines, in the world, the regions of the structure previews in the current
 * dimension.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class StructurePreviewRenderer {
	/**
	 * RGBA colours, each part from 0 to 1, passed straight to renderLineBox; unarmed borders use
	 * this one, at 0.85 alpha.
	 */
	private static final float[] SHOWN = {0.3F, 0.85F, 1.0F, 0.85F};
	private static final float[] ARMED_CAPTURE = {1.0F, 0.7F, 0.1F, 1.0F};
	private static final float[] ARMED_RELEASE = {0.35F, 1.0F, 0.35F, 1.0F};
	private static final float[] ARMED_OVERWRITE = {1.0F, 0.25F, 0.2F, 1.0F};
	/**
	 * Blocks added on every side of the second box drawn around an armed border, so an armed
	 * outline shows as two nested boxes.
	 */
	private static final double ARMED_MARGIN = 0.04;

	private StructurePreviewRenderer() {
	}

	/**
	 * Draws every border at the {@code AFTER_TRANSLUCENT_BLOCKS} stage, translated
	 * by the camera, and flushes the lines before the pose is restored.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (!isStage(event.getStage(), RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)) {
			return;
		}
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		if (level == null) {
			return;
		}
		List<StructurePreviews.Entry> borders = StructurePreviewClient.borders(level.dimension());
		if (borders.isEmpty()) {
			return;
		}
		PoseStack pose = event.getPoseStack();
		PoseStack.Pose entry = pose.last();
		Vec3 camera = event.getCamera().getPosition();
		// 1536 bytes is only a starting capacity. The buffer is closed in the finally block, after
		// endBatch has drawn from it.
		ByteBufferBuilder bytes = new ByteBufferBuilder(1536);
		MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(bytes);
		try {
			VertexConsumer lines = buffers.getBuffer(RenderType.lines());
			pose.pushPose();
			// Moves world coordinates into camera-relative space, so the world-space AABBs from
			// boxOf land in the right place.
			pose.translate(-camera.x, -camera.y, -camera.z);
			for (StructurePreviews.Entry border : borders) {
				draw(pose, lines, border);
			}
		} finally {
			// The pose is put back to the entry taken before the push, then the batch is flushed,
			// then the byte buffer is freed. Freeing it before endBatch would leave the flush with
			// no memory to draw from.
			PoseStackGuard.restore(pose, entry);
			buffers.endBatch();
			bytes.close();
		}
	}

	private static void draw(PoseStack pose, VertexConsumer lines, StructurePreviews.Entry border) {
		float[] colour = colourOf(border);
		AABB box = boxOf(border, 0.0);
		// Margin 0 gives the exact block bounds; armed borders get the grown box on top of it.
		LevelRenderer.renderLineBox(pose, lines, box, colour[0], colour[1], colour[2], colour[3]);
		if (border.armed()) {
			LevelRenderer.renderLineBox(pose, lines, boxOf(border, ARMED_MARGIN),
					colour[0], colour[1], colour[2], colour[3]);
		}
	}

	/** Armed borders are coloured by what they will do. */
	private static float[] colourOf(StructurePreviews.Entry border) {
		if (!border.armed()) {
			return SHOWN;
		}
		if (!border.release()) {
			return ARMED_CAPTURE;
		}
		// Unarmed is SHOWN, armed but not releasing is capture, and a release with overwrite above
		// 0 takes the red overwrite colour instead of the green release colour.
		return border.overwrite() > 0 ? ARMED_OVERWRITE : ARMED_RELEASE;
	}

	/** Covers the region's blocks inclusively, grown by the margin on every side. */
	static AABB boxOf(StructurePreviews.Entry border, double margin) {
		// The max corner gets +1 so the last block is covered. For min (0,0,0), max (2,1,3) and
		// margin 0.04, the box runs from -0.04 to 3.04 on x, 2.04 on y and 4.04 on z.
		return new AABB(
				border.region().min().getX() - margin,
				border.region().min().getY() - margin,
				border.region().min().getZ() - margin,
				border.region().max().getX() + 1 + margin,
				border.region().max().getY() + 1 + margin,
				border.region().max().getZ() + 1 + margin);
	}

	/** True only when the dispatched stage is the wanted one. */
	static boolean isStage(Object dispatched, Object wanted) {
		// Calls equals on the wanted side, so a null dispatched stage gives false, and a null
		// wanted stage is never matched.
		return wanted != null && wanted.equals(dispatched);
	}
}
