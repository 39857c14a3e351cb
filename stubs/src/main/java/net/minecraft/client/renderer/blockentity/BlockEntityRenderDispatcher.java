// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/** Finds the renderer of a block entity (made once per type from its registered provider) and runs it. */
public class BlockEntityRenderDispatcher {
    private final BlockRenderDispatcher blockRenderDispatcher;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public BlockEntityRenderDispatcher(BlockRenderDispatcher blockRenderDispatcher) {
        this.blockRenderDispatcher = blockRenderDispatcher;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?> renderer = renderers.get(type);
        // Renderers are made lazily on first use here; Minecraft builds them all when resources
        // reload.
        if (renderer == null) {
            BlockEntityRendererProvider<?> provider = BlockEntityRenderers.providerOf(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(new BlockEntityRendererProvider.Context(this, blockRenderDispatcher));
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<E>) renderer;
    }

    /** Runs the block entity's renderer, lit by the light at its position. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        // No view-distance, shouldRender or type-validity check is made before rendering, unlike
        // Minecraft.
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        Level level = blockEntity.getLevel();
        if (renderer == null || level == null) {
            return;
        }
        int light = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, blockEntity.getBlockPos()),
                level.getBrightness(LightLayer.SKY, blockEntity.getBlockPos()));
        renderer.render(blockEntity, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }
}
