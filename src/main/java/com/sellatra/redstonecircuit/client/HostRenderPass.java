/*
 * Draws the goggles overlay once per frame on the single render stage the stage plan chooses. It
 * first settles the overlay gates and hands the shader side the current world host blocks, then
 * draws into one private buffer source: world hosts near the camera, then carried, landed and
 * expired hosts from the client cache, then the wrench outline. That buffer is drawn with endBatch
 * before the sync-group lines, and the pose stack is put back in a finally block even if drawing
 * fails. A fresh Frame collects counts as each step runs, and report hands them to the trace and
 * the buffer tally only after drawing is done. Carried hosts use the physics pose when there is
 * one and the cached interpolated pose otherwise; applyCarrierFrame and a corner offset place each
 * of them.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.CarrierDrawCheck;
import com.sellatra.redstonecircuit.carrier.CarrierFrame;
import com.sellatra.redstonecircuit.carrier.CarrierHostCheck;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.HostPathOwnership;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.data.Slot;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The goggles overlay: every host near the camera, in the world or riding a carrier, drawn as a tinted,
 * framed shell with the component inside it, plus the wrench selection and the sync-group lines.
 *
 * <p>Submitted at the stage {@link CarrierGeometry.StagePlan} picks, gated by
 * {@link CarrierGeometry.Gates}. Carried hosts are drawn in their carrier's frame
 * ({@link #applyCarrierFrame}); a host whose carrier has no current pose is skipped, a landed one is
 * drawn at the block it landed on while no block stands there. What a frame drew is reported to
 * {@link CarrierRenderTrace} and counted in {@link HostBufferTally}.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class HostRenderPass {

    /** Hosts are drawn within this many sections of the camera. */
    static final int SECTION_RADIUS = 6;

    /** The shell sits this far outside its block, so it never fights the block's own faces. */
    private static final float INSET = 0.002F;

    /** Width of a frame strip along a face's edge, in blocks. */
    private static final float FRAME = 1.0F / 16.0F;

    /**
     * Position and colour quads with translucent blending that write colour only, so shells never
     * write depth and never hide one another. With culling off, faces stay visible from inside the
     * block. The boolean true asks for translucent sorting on upload.
     */
    private static final RenderType SHELL = RenderType.create("redstonecircuit_host_shell",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setCullState(RenderStateShard.NO_CULL)
                    .createCompositeState(false));

    /**
     * Static members only; never instantiated.
     */
    private HostRenderPass() {}

    /**
     * Multiplies the carrier's frame into {@code pose}: T(position)·R·S. Geometry drawn after it is given
     * as offsets from the pivot ({@link CarrierFrame#emittedOffset}), which is the T(-pivot) half, worked
     * out in doubles so a far pivot loses nothing to float rounding.
     */
    public static void applyCarrierFrame(PoseStack pose, CarrierFrame frame) {
        // Translating first makes the rotation and the scale act about the carrier's position. The
        // PoseStack multiplies on the right, so a vertex is scaled, then rotated, then moved.
        pose.translate(frame.position().x, frame.position().y, frame.position().z);
        // A null rotation means the carrier is not turned, and the multiply is skipped.
        if (frame.rotation() != null) {
            pose.mulPose(frame.rotation());
        }
        // A scale of exactly 1 would change nothing, so the call is skipped.
        if (frame.scale() != 1.0F) {
            pose.scale(frame.scale(), frame.scale(), frame.scale());
        }
    }

    /** What one frame did, counted as it goes. */
    private static final class Frame {
        /**
         * Counts are in quads; the buffer tally is given four vertices per quad.
         */
        int shellQuads;
        int contentQuads;
        int hostsWithShell;
        int hostsWithContent;
        /**
         * Hosts that passed the distance and ownership checks, whether or not the sight gate later
         * refuses them.
         */
        int collected;
        /**
         * Hosts that wrote at least one shell or content quad.
         */
        int drawn;
        int skippedNoPose;
        int skippedFar;
        int skippedStale;
        int landedWorldHost;
        int landedDeferred;
        int carriedWorldHost;
        int drawnOffStructure;
        int plotSpaceHosts;
        /**
         * Starts at -1, the same value carrierPoseAge gives for a carrier without a pose, so a
         * frame with no carried host drawn reports -1.
         */
        long worstPoseAge = -1L;
        /**
         * Sight gate counters: each checked host adds to exactly one of seen and refused. An
         * unloaded target also adds to unknownTarget, and a clip that hit nothing also adds to
         * miss.
         */
        int checked;
        int seen;
        int refused;
        int miss;
        int unknownTarget;
        /**
         * The first cross-check of the frame, replaced once by the first check whose host is drawn
         * far from its structure.
         */
        @Nullable CarrierDrawCheck example;
        /**
         * Filled from the first carried host that reaches the draw step, then left alone for the
         * rest of the frame.
         */
        @Nullable String matrixProbe;
    }

    /**
     * Called for every stage, but it returns at once on all of them except the one chosen below.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        boolean vanillaGeometry = ShaderCompat.vanillaGeometry();
        CarrierGeometry.StagePlan plan = CarrierGeometry.StagePlan.of(vanillaGeometry);
        // The chosen stage follows the plan: AFTER_ENTITIES when the plan draws with the world,
        // AFTER_TRANSLUCENT_BLOCKS otherwise.
        RenderLevelStageEvent.Stage stage = plan.withWorld()
                ? RenderLevelStageEvent.Stage.AFTER_ENTITIES
                : RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        if (event.getStage() != stage) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        // There is nothing to draw without a level and a local player.
        if (level == null || player == null) {
            return;
        }
        ResourceKey<Level> dimension = level.dimension();
        // The level's game time stamps every trace call this frame.
        long now = level.getGameTime();
        // Gates come from the configured overlay mode and whether the player wears goggles. They
        // are reported before any drawing, even when inactive.
        CarrierGeometry.Gates gates = CarrierGeometry.Gates.of(RCConfig.overlayMode(), RCRegistry.isWearingGoggles(player));
        CarrierRenderTrace.gates(dimension, gates.describeWithVerdict());

        // worldHosts returns a copy, so this frame works on a fixed set of world hosts.
        Long2ObjectMap<Slot> world = ClientHostCache.worldHosts(dimension);
        List<BlockPos> hostBlocks = new ArrayList<>(world.size());
        for (long packed : world.keySet()) {
            hostBlocks.add(BlockPos.of(packed));
        }
        // Under a shader pack the host cubes leave the chunk mesh while this pass draws them.
        ShaderCompat.publishHosts(hostBlocks, vanillaGeometry && gates.active());
        if (!gates.active()) {
            CarrierRenderTrace.frameSummaryInactive(dimension, gates.inactiveReason(), now);
            return;
        }

        // The partial tick is taken once and used for every pose lookup this frame, so all carried
        // hosts and the selection are interpolated to the same moment.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // The camera's block is the centre of the distance filter for both world and carried
        // hosts.
        BlockPos cameraBlock = BlockPos.containing(camera.x, camera.y, camera.z);
        // The tally sink follows the stage plan, so the quads written and flushed are counted
        // against the same sink.
        HostBufferTally.Sink sink = plan.withWorld() ? HostBufferTally.Sink.WORLD : HostBufferTally.Sink.CARRIED;
        Frame frame = new Frame();

        PoseStack pose = event.getPoseStack();
        PoseStack.Pose entry = pose.last();
        // A private 256 KiB byte buffer backs the immediate buffer source. Nothing queued here
        // reaches the screen until endBatch, and the buffer's native memory is freed in the
        // finally block.
        ByteBufferBuilder bytes = new ByteBufferBuilder(262144);
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(bytes);
        try {
            // After this push, positions are given in world coordinates and drawn relative to the
            // camera.
            pose.pushPose();
            pose.translate(-camera.x, -camera.y, -camera.z);
            drawWorldHosts(pose, buffers, level, world, cameraBlock, gates, sink, frame);
            drawCarriedHosts(pose, buffers, level, player, camera, cameraBlock, partialTick, gates, sink, frame);
            drawSelection(pose, buffers, level, partialTick);
            // endBatch draws everything queued before the tally is flushed, so the tally can
            // compare written and flushed quads. It also runs before the sync lines draw on their
            // own.
            buffers.endBatch();
            HostBufferTally.flush(sink);
            SyncGroupLines.Render.draw(pose, level, SyncGroupView.channels(dimension), partialTick);
        } finally {
            // Restoring to the pose captured on entry, rather than popping once, leaves the stack
            // as the event handed it even if a draw threw part way through.
            PoseStackGuard.restore(pose, entry);
            bytes.close();
        }
        // Reached only while the gates are active and only after the buffers were drawn.
        report(dimension, now, cameraBlock, gates, plan, sink, frame);
    }

    // ------------------------------------------------------------------------------- world hosts

    private static void drawWorldHosts(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                       Long2ObjectMap<Slot> world, BlockPos cameraBlock,
                                       CarrierGeometry.Gates gates, HostBufferTally.Sink sink, Frame frame) {
        ResourceKey<Level> dimension = level.dimension();
        for (Long2ObjectMap.Entry<Slot> host : world.long2ObjectEntrySet()) {
            BlockPos pos = BlockPos.of(host.getLongKey());
            // The distance test comes first because it is the cheapest rejection.
            if (!near(pos, cameraBlock)) {
                continue;
            }
            // An unloaded chunk counts as having no block. HostPathOwnership then decides whether
            // this world path owns the host at this block.
            boolean loaded = level.hasChunkAt(pos);
            boolean blockPresent = loaded && !level.getBlockState(pos).isAir();
            if (!HostPathOwnership.drawsHere(true, blockPresent, false, loaded)) {
                continue;
            }
            frame.collected++;
            Slot slot = host.getValue();
            // Each face's neighbour is looked up among the dimension's world hosts only when
            // asked, so the component can react to adjoining hosts.
            InnerComponentVisuals.NeighbourSlots neighbours = face -> ClientHostCache.slotAt(dimension, pos.relative(face));
            pose.pushPose();
            // drawHost expects the origin at the block's lower corner.
            pose.translate(pos.getX(), pos.getY(), pos.getZ());
            drawHost(pose, buffers, slot, neighbours, gates, sink, frame);
            pose.popPose();
        }
    }

    // ----------------------------------------------------------------------------- carried hosts

    private static void drawCarriedHosts(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                         LocalPlayer player, Vec3 camera, BlockPos cameraBlock, float partialTick,
                                         CarrierGeometry.Gates gates, HostBufferTally.Sink sink, Frame frame) {
        ResourceKey<Level> dimension = level.dimension();
        Vec3 eye = player.getEyePosition();
        // drawablesNear selects by section, but carried hosts move with their carrier, so the
        // block they are drawn at is tested for distance again below.
        for (CarrierIndex.Drawable drawable : ClientHostCache.drawablesNear(dimension, cameraBlock, SECTION_RADIUS,
                partialTick)) {
            CarrierIndex.CarriedView view = drawable.view();
            CarrierId carrier = view.carrier();
            // Landed hosts need no pose: they go straight to their fallback block.
            if (drawable.landed()) {
                drawLanded(pose, buffers, level, drawable, gates, sink, frame);
                continue;
            }
            CarrierPose cached = ClientHostCache.carrierPose(carrier, partialTick);
            CarrierPose physics = PhysicsCompat.renderPoseOf(level, carrier, partialTick);
            long age = ClientHostCache.carrierPoseAge(carrier);
            // The physics pose wins whenever one exists; the cached pose and its age are used only
            // without it.
            if (physics == null && cached == null) {
                // No pose to draw it by (its carrier expired): drawn at the block it came from, as landed ones are.
                frame.skippedNoPose++;
                // Counted as skippedNoPose yet still handed to drawLanded, which also counts it as
                // either landedDeferred or landedWorldHost.
                drawLanded(pose, buffers, level, drawable, gates, sink, frame);
                continue;
            }
            // Only a cached pose can go stale. A physics pose is drawn whatever age the cache
            // reports.
            if (physics == null && age > ClientHostCache.staleTicks()) {
                frame.skippedStale++;
                continue;
            }
            CarrierPose drawnPose = physics != null ? physics : cached;
            // A frame for this single block, built from its carrier-local position.
            CarrierFrame carrierFrame = CarrierFrame.forBlock(drawnPose,
                    new Vector3d(view.localPos().getX(), view.localPos().getY(), view.localPos().getZ()));
            Vector3d centre = carrierFrame.blockCentre(new Vector3d());
            // The drawn block is the one holding the block centre; BlockPos.containing floors, so
            // a centre at (10.5, 64.5, -3.5) gives (10, 64, -4).
            BlockPos drawnAt = BlockPos.containing(centre.x, centre.y, centre.z);
            if (!near(drawnAt, cameraBlock)) {
                frame.skippedFar++;
                continue;
            }
            frame.collected++;
            // The host is counted as collected before the sight gate, so a hidden host is
            // collected but not drawn.
            if (!sees(level, player, eye, drawnAt, frame)) {
                continue;
            }
            // A carried host drawn over a block that is also a world host is counted, though it is
            // still drawn.
            if (ClientHostCache.slotAt(dimension, drawnAt) != null) {
                frame.carriedWorldHost++;
            }
            // The worst age covers every host that reaches drawing, including those placed by a
            // physics pose.
            frame.worstPoseAge = Math.max(frame.worstPoseAge, age);
            check(carrier, view.localPos(), centre, cached, age, frame);

            pose.pushPose();
            applyCarrierFrame(pose, carrierFrame);
            // Probes are taken with the carrier frame applied but before the corner offset, the
            // same matrix cornerOffset is measured in.
            if (frame.matrixProbe == null) {
                frame.matrixProbe = probe(carrier, carrierFrame, pose.last().pose(), camera).describe();
            }
            float[] corner = carrierFrame.cornerOffset(new float[3]);
            // The corner offset moves the origin to the host block's corner, the origin drawHost
            // expects.
            pose.translate(corner[0], corner[1], corner[2]);
            BlockPos local = view.localPos();
            // Neighbours are looked up in the same carrier by local position, never among the
            // world hosts.
            InnerComponentVisuals.NeighbourSlots neighbours =
                    face -> ClientHostCache.carriedSlotAt(carrier, local.relative(face));
            drawHost(pose, buffers, view.slot(), neighbours, gates, sink, frame);
            pose.popPose();
        }
    }

    /**
     * A host a carrier put down, or one without a pose: drawn at its fallback block (where it landed, or where it came
     * from), unless the world path already draws that block.
     */
    private static void drawLanded(PoseStack pose, MultiBufferSource buffers, ClientLevel level,
                                   CarrierIndex.Drawable drawable, CarrierGeometry.Gates gates,
                                   HostBufferTally.Sink sink, Frame frame) {
        BlockPos at = drawable.fallbackPos();
        boolean worldHost = ClientHostCache.slotAt(level.dimension(), at) != null;
        boolean blockPresent = level.hasChunkAt(at) && !level.getBlockState(at).isAir();
        // HostPathOwnership decides, from whether a world host or any block stands at the fallback
        // block, whether this path draws it. A refusal is counted as landedWorldHost.
        if (!HostPathOwnership.fallbackDraws(worldHost, blockPresent)) {
            frame.landedWorldHost++;
            return;
        }
        frame.landedDeferred++;
        frame.collected++;
        pose.pushPose();
        pose.translate(at.getX(), at.getY(), at.getZ());
        // No face reports a neighbour, so a landed component is drawn without regard to adjoining
        // hosts.
        drawHost(pose, buffers, drawable.view().slot(), face -> false, gates, sink, frame);
        pose.popPose();
    }

    /** The sight gate: a carried host hidden behind another block is not drawn. */
    private static boolean sees(ClientLevel level, LocalPlayer player, Vec3 eye, BlockPos target, Frame frame) {
        frame.checked++;
        // Without the target's chunk the clip cannot test the path, so the host is treated as seen
        // and counted as unknown.
        if (!level.hasChunkAt(target)) {
            frame.unknownTarget++;
            frame.seen++;
            return true;
        }
        // The ray runs from the eye to the target block's centre against collision shapes only,
        // ignoring fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, Vec3.atCenterOf(target), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        CarriedSight.Ray ray;
        if (hit.getType() == HitResult.Type.MISS) {
            frame.miss++;
            ray = CarriedSight.Ray.miss();
        } else {
            ray = CarriedSight.Ray.hit(hit.getBlockPos());
        }
        // CarriedSight makes the decision from the eye, the target and what the ray reported:
        // either a miss or the block it hit.
        if (CarriedSight.isVisible(eye.x, eye.y, eye.z, target, ray)) {
            frame.seen++;
            return true;
        }
        frame.refused++;
        return false;
    }

    /** Cross-checks where the host is drawn against where the cached pose says its carrier is. */
    private static void check(CarrierId carrier, BlockPos local, Vector3d drawWorld, @Nullable CarrierPose cached,
                              long age, Frame frame) {
        // With only a physics pose there is no cached pose, so no structure position is given to
        // compare against.
        Vector3d structureWorld = cached == null ? null : CarrierPose.blockCentreOf(cached, local);
        CarrierDrawCheck check = CarrierDrawCheck.of(carrier, local, new Vector3d(drawWorld), structureWorld, age);
        if (check.drawnFarFromStructure()) {
            frame.drawnOffStructure++;
        }
        if (check.plotSpaceLocal()) {
            frame.plotSpaceHosts++;
        }
        // This makes a host drawn far from its structure win over an ordinary one. Once a far one
        // is kept, later ones no longer replace it.
        if (frame.example == null || (check.drawnFarFromStructure() && !frame.example.drawnFarFromStructure())) {
            frame.example = check;
        }
    }

    /** The block's centre and corner pushed through the matrix the renderer was handed. */
    private static CarrierMatrixProbe probe(CarrierId carrier, CarrierFrame carrierFrame, Matrix4f matrix, Vec3 camera) {
        // The probe points are the corner and the corner plus half a block, in the frame's offset
        // space. The expected corner is worked out by the frame in doubles.
        float[] corner = carrierFrame.cornerOffset(new float[3]);
        Vector3f cornerProbe = new Vector3f(corner[0], corner[1], corner[2]);
        Vector3f centreProbe = new Vector3f(corner[0] + 0.5F, corner[1] + 0.5F, corner[2] + 0.5F);
        Vector3d cornerExpected = carrierFrame.worldOf(carrierFrame.localX(), carrierFrame.localY(),
                carrierFrame.localZ(), new Vector3d());
        // The matrix is copied, so later pushes and multiplies do not change what the probe
        // reports.
        return new CarrierMatrixProbe("carried", carrier.shortId(), carrierFrame.rotation() != null,
                carrierFrame.scale(), new Vector3d(carrierFrame.position()), centreProbe, cornerProbe,
                carrierFrame.blockCentre(new Vector3d()), cornerExpected, new Matrix4f(matrix),
                new Vector3d(camera.x, camera.y, camera.z));
    }

    // ---------------------------------------------------------------------------------- one host

    /** The shell and the component of one host, in a pose whose origin is the host block's corner. */
    private static void drawHost(PoseStack pose, MultiBufferSource buffers, @Nullable Slot slot,
                                 InnerComponentModel.Neighbours neighbours, CarrierGeometry.Gates gates,
                                 HostBufferTally.Sink sink, Frame frame) {
        // A null slot draws nothing and adds to no count.
        if (slot == null) {
            return;
        }
        int shell = drawShell(pose, buffers.getBuffer(SHELL), gates, slot);
        frame.shellQuads += shell;
        // Each quad is four vertices, so 30 shell quads are tallied as 120 vertices.
        HostBufferTally.written(sink, HostBufferTally.Kind.SHELL, shell * 4);
        // The component is drawn only when the gates allow contents; otherwise it adds zero quads.
        int contents = gates.drawsContents() ? drawContents(pose, buffers, slot, neighbours) : 0;
        frame.contentQuads += contents;
        HostBufferTally.written(sink, HostBufferTally.Kind.CONTENTS, contents * 4);
        if (shell > 0) {
            frame.hostsWithShell++;
        }
        if (contents > 0) {
            frame.hostsWithContent++;
        }
        // drawn counts hosts that produced any quad at all.
        if (shell > 0 || contents > 0) {
            frame.drawn++;
        }
    }

    /** Six faces, each a tinted fill and four frame strips; returns the quads written. */
    private static int drawShell(PoseStack pose, VertexConsumer buffer, CarrierGeometry.Gates gates, Slot slot) {
        int tint = gates.effectiveTint();
        int frameColour = gates.effectiveFrame(slot);
        // A frame colour of 0 means no frame strips at all.
        boolean withFrame = frameColour != 0;
        // Each piece is {u0, v0, u1, v1} on the face: the whole-face fill, the bottom and top
        // strips across the full width, and the left and right strips only between them, so the
        // strips never overlap.
        float[][] pieces = {
                {0.0F, 0.0F, 1.0F, 1.0F},
                {0.0F, 0.0F, 1.0F, FRAME},
                {0.0F, 1.0F - FRAME, 1.0F, 1.0F},
                {0.0F, FRAME, FRAME, 1.0F - FRAME},
                {1.0F - FRAME, FRAME, 1.0F, 1.0F - FRAME}};
        int quads = 0;
        PoseStack.Pose last = pose.last();
        for (Direction face : Direction.values()) {
            for (int quad = 0; quad < pieces.length; quad++) {
                // shellQuadArgb picks each piece's colour, and 0 skips the piece. A shell
                // therefore writes from 0 up to 6 × 5 = 30 quads.
                int argb = CarrierGeometry.shellQuadArgb(withFrame, quad, tint, frameColour, gates.solidFrames());
                if (argb == 0) {
                    continue;
                }
                float[] piece = pieces[quad];
                // Corners go (u0,v0), (u1,v0), (u1,v1), (u0,v1), tracing each quad around its
                // edge.
                vertex(last, buffer, face, piece[0], piece[1], argb);
                vertex(last, buffer, face, piece[2], piece[1], argb);
                vertex(last, buffer, face, piece[2], piece[3], argb);
                vertex(last, buffer, face, piece[0], piece[3], argb);
                quads++;
            }
        }
        return quads;
    }

    /** One corner of a face piece, {@code u, v} across the face, just outside the block. */
    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, Direction face, float u, float v, int argb) {
        // Positive faces sit at 1 + INSET and negative faces at -INSET, just outside the block on
        // each axis.
        float depth = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0F + INSET : -INSET;
        // Stretching u and v from [0, 1] to [-INSET, 1 + INSET] (u = 0 gives -0.002, u = 1 gives
        // 1.002) makes each face's edges meet the pushed-out faces next to it.
        float a = u * (1.0F + 2.0F * INSET) - INSET;
        float b = v * (1.0F + 2.0F * INSET) - INSET;
        // An X face takes (u, v) as (y, z), a Y face as (x, z), and a Z face as (x, y).
        switch (face.getAxis()) {
            case X -> buffer.addVertex(pose, depth, a, b).setColor(argb);
            case Y -> buffer.addVertex(pose, a, depth, b).setColor(argb);
            case Z -> buffer.addVertex(pose, a, b, depth).setColor(argb);
        }
    }

    /** The component's block model, turned and tinted as {@link InnerComponentVisuals} says; returns the quads. */
    private static int drawContents(PoseStack pose, MultiBufferSource buffers, Slot slot,
                                    InnerComponentModel.Neighbours neighbours) {
        InnerComponentVisuals.Visual visual = InnerComponentVisuals.of(slot, neighbours);
        // No visual means no component to draw, so zero quads are reported.
        if (visual == null) {
            return 0;
        }
        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        BakedModel model = dispatcher.getBlockModel(visual.state());
        pose.pushPose();
        // The visual's transform is multiplied into the position matrix only; the normal matrix is
        // left as it was.
        pose.last().pose().mul(visual.transform());
        int quads = 0;
        RandomSource random = RandomSource.create();
        // Render types are asked with a fixed seed of 42. Reseeding to 42 before each getQuads
        // gives every face, and every frame, the same random model choices.
        for (RenderType type : model.getRenderTypes(visual.state(), RandomSource.create(42L), ModelData.EMPTY)) {
            // Each block layer the model names is drawn through its entity render type from the
            // private buffer source.
            VertexConsumer output = buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false));
            for (Direction face : Direction.values()) {
                random.setSeed(42L);
                quads += putQuads(pose, output, model.getQuads(visual.state(), face, random, ModelData.EMPTY, type),
                        visual);
            }
            random.setSeed(42L);
            // The null direction fetches the quads not tied to any face.
            quads += putQuads(pose, output, model.getQuads(visual.state(), null, random, ModelData.EMPTY, type), visual);
        }
        pose.popPose();
        return quads;
    }

    private static int putQuads(PoseStack pose, VertexConsumer output, List<BakedQuad> quads,
                                InnerComponentVisuals.Visual visual) {
        for (BakedQuad quad : quads) {
            // Only tinted quads take the visual's colour; the others are drawn white. All are
            // drawn full bright with no overlay, so world light never darkens the component.
            if (quad.isTinted()) {
                output.putBulkData(pose.last(), quad, visual.red(), visual.green(), visual.blue(), 1.0F,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            } else {
                output.putBulkData(pose.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
        // The count is the quads handed to the buffer, the size of the list.
        return quads.size();
    }

    // ---------------------------------------------------------------------------------- selection

    /** The wrench's selection, outlined in the world or in its carrier's frame. */
    private static void drawSelection(PoseStack pose, MultiBufferSource buffers, ClientLevel level, float partialTick) {
        // The lines buffer comes from the same private source, so the outline is drawn in the same
        // endBatch.
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        CarrierId carrier = WrenchClientState.carriedCarrier();
        BlockPos local = WrenchClientState.carriedLocal();
        // A carried selection takes priority: when both are set, the world selection is not drawn,
        // even if the carrier has no pose.
        if (carrier != null && local != null) {
            // Poses are preferred as for carried hosts: physics first, then the cached one.
            CarrierPose carrierPose = PhysicsCompat.renderPoseOf(level, carrier, partialTick);
            if (carrierPose == null) {
                carrierPose = ClientHostCache.carrierPose(carrier, partialTick);
            }
            if (carrierPose == null) {
                return;
            }
            CarrierFrame carrierFrame = CarrierFrame.forBlock(carrierPose,
                    new Vector3d(local.getX(), local.getY(), local.getZ()));
            float[] corner = carrierFrame.cornerOffset(new float[3]);
            pose.pushPose();
            applyCarrierFrame(pose, carrierFrame);
            // The unit box from the block corner is inflated by INSET so it sits on the shell,
            // drawn in yellow.
            LevelRenderer.renderLineBox(pose, lines, new AABB(corner[0], corner[1], corner[2],
                    corner[0] + 1.0, corner[1] + 1.0, corner[2] + 1.0).inflate(INSET), 1.0F, 1.0F, 0.3F, 1.0F);
            pose.popPose();
            return;
        }
        BlockPos selection = WrenchClientState.selection();
        if (selection != null) {
            // A live host gets full green; otherwise the outline is drawn with half green, an
            // orange shade.
            float green = WrenchClientState.isLiveHost() ? 1.0F : 0.5F;
            LevelRenderer.renderLineBox(pose, lines, new AABB(selection).inflate(INSET), 1.0F, green, 0.3F, 1.0F);
        }
    }

    // -------------------------------------------------------------------------------------- report

    private static void report(ResourceKey<Level> dimension, long now, BlockPos cameraBlock,
                               CarrierGeometry.Gates gates, CarrierGeometry.StagePlan plan,
                               HostBufferTally.Sink sink, Frame frame) {
        // When the gates give no reason for empty output, fixed texts fill in.
        CarrierGeometry.Emitted emitted = CarrierGeometry.Emitted.of(frame.shellQuads, frame.contentQuads,
                frame.hostsWithShell, frame.hostsWithContent, frame.collected,
                Objects.requireNonNullElse(gates.shellEmptiness(null), "no host collected"),
                Objects.requireNonNullElse(gates.contentsEmptiness(), "no component with a model"));
        CarrierRenderTrace.geometry(dimension, emitted, gates.describe(),
                CarrierGeometry.RenderPlan.of(plan.withWorld()).describe(), frame.matrixProbe);
        CarrierRenderTrace.flushStages(dimension, plan.stageName() + " (" + plan.why() + ") "
                + HostBufferTally.describe());
        CarrierHostCheck.Tally sight = new CarrierHostCheck.Tally(frame.checked, frame.seen, frame.refused,
                frame.miss, frame.unknownTarget);
        CarrierRenderTrace.frame(dimension, frame.drawn, frame.skippedNoPose, frame.skippedFar, frame.skippedStale,
                frame.landedWorldHost, frame.landedDeferred, frame.carriedWorldHost,
                frame.drawnOffStructure, frame.plotSpaceHosts, frame.worstPoseAge, sight);
        CarrierRenderTrace.frameSummary(dimension, frame.drawn, frame.skippedNoPose, frame.skippedFar,
                frame.skippedStale, frame.landedWorldHost, frame.landedDeferred, frame.carriedWorldHost,
                frame.worstPoseAge, now);
        CarrierRenderTrace.drawCheck(dimension, frame.example, frame.drawnOffStructure, frame.plotSpaceHosts,
                frame.worstPoseAge, now);
        CarrierRenderTrace.matrixProbe(dimension, frame.matrixProbe, now);
        // Sight lines are reported only in frames where at least one carried host reached the
        // sight gate.
        if (frame.checked > 0) {
            CarrierRenderTrace.sightDetail(dimension, "sight checked=" + frame.checked + " drawn=" + frame.seen
                    + " refused=" + frame.refused + " miss=" + frame.miss + " unknownTarget=" + frame.unknownTarget);
            CarrierRenderTrace.sight(dimension, now);
        }
        CarrierRenderTrace.originSweep(dimension, now, SECTION_RADIUS, cameraBlock);
        // Compares the quads written this frame with the quads the tally saw flushed in the shell
        // and contents kinds. Any mismatch message is logged only with debug logging on.
        String wrongBuffer = HostBufferTally.nothingFlushedWhileEmitting(sink, frame.shellQuads + frame.contentQuads,
                HostBufferTally.flushedQuads(sink, HostBufferTally.Kind.SHELL)
                        + HostBufferTally.flushedQuads(sink, HostBufferTally.Kind.CONTENTS));
        if (wrongBuffer != null && RCConfig.debugLog()) {
            RCConfig.LOGGER.warn("[redstonecircuit] client: {}", wrongBuffer);
        }
    }

    /** Within {@link #SECTION_RADIUS} sections of the camera on every axis. */
    private static boolean near(BlockPos pos, BlockPos camera) {
        // The reach is 6 × 16 + 16 = 112 blocks, tested per axis, so the region is a cube. A host
        // 112 blocks east of the camera block is near; one 113 blocks east is not.
        int reach = SECTION_RADIUS * 16 + 16;
        return Math.abs(pos.getX() - camera.getX()) <= reach
                && Math.abs(pos.getY() - camera.getY()) <= reach
                && Math.abs(pos.getZ() - camera.getZ()) <= reach;
    }
}
