// Stand-in for Minecraft's net.minecraft.client.Minecraft (plain replacement: only what redstonecircuit calls).
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.standin.LocalConnection;

import org.jetbrains.annotations.Nullable;

/**
 * The one client of this process: the level and player it shows (both null while not connected), the open screen,
 * and the render services. Nothing is drawn; screens are laid out at a fixed GUI size of
 * {@link #GUI_WIDTH} x {@link #GUI_HEIGHT} (an 854x480 window at GUI scale 2).
 */
public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;

    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(blockColors);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(blockRenderer);
    private final EntityModelSet entityModels = new EntityModelSet();
    private final Camera camera = new Camera();
    private final MultiBufferSource.BufferSource bufferSource =
            MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final Map<BlockEntity, Long> drawnBlockEntities = new LinkedHashMap<>();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen (removed) and opens the next one (added, then laid out), or none. */
    public void setScreen(@Nullable Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** One client tick: the pre-tick event, the open screen's tick, the post-tick event. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One turn of the game loop while connected: a client tick, then a frame (the level, then the open screen). */
    public void runTick() {
        tick();
        renderLevel();
        if (screen != null) {
            // The mouse rests outside the window.
            screen.render(new GuiGraphics(), -1, -1, 0.0F);
        }
    }

    /**
     * A frame of the level: the camera goes to the player's eyes and each stage of drawing the level is posted in the
     * order the level renderer reaches them, the block entities being drawn after the entities. Nothing is drawn;
     * what listens to the stages and the block entities' renderers run.
     */
    private void renderLevel() {
        if (level == null || player == null) {
            return;
        }
        camera.setPosition(player.getEyePosition());
        PoseStack pose = new PoseStack();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose,
                DeltaTracker.ZERO, camera));
        renderBlockEntities(pose);
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose,
                DeltaTracker.ZERO, camera));
    }

    /**
     * Runs the registered renderer of each block entity within its view distance of the camera, moved to its place
     * relative to the camera, into the frame's buffers, as the level renderer does; what each drew is kept.
     */
    private void renderBlockEntities(PoseStack pose) {
        drawnBlockEntities.clear();
        Vec3 eye = camera.getPosition();
        for (BlockEntity blockEntity : level.blockEntities()) {
            BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.getRenderer(blockEntity);
            if (renderer == null || !renderer.shouldRender(blockEntity, eye)) {
                continue;
            }
            long before = BufferUploader.drawnVertices();
            BlockPos pos = blockEntity.getBlockPos();
            pose.pushPose();
            pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            blockEntityRenderDispatcher.render(blockEntity, 0.0F, pose, bufferSource);
            pose.popPose();
            bufferSource.endBatch();
            drawnBlockEntities.put(blockEntity, BufferUploader.drawnVertices() - before);
        }
    }

    /** The block entities the last frame drew, with the vertices each one's renderer drew. */
    public Map<BlockEntity, Long> drawnBlockEntities() {
        return drawnBlockEntities;
    }

    /** Leaves the server: the logging-out event, then the connection, level, player and screen are dropped. */
    public void disconnect() {
        if (player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        }
        LocalConnection.attach(null, null);
        setScreen(null);
        level = null;
        player = null;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }
}
