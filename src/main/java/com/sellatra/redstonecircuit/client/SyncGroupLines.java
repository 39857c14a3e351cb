package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.carrier.CarrierFrame;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.compat.physics.PhysicsCompat;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/** Draws the sync-torch links: for every pair of torches on the one channel a thin coloured line, drawn
 *  without depth test so it shows through walls.
 *
 *  <p>The geometry is a pure function of the member list ({@link #lines}, {@link #links}), separated
 *  from the renderer. The renderer ({@link Render}) emits that geometry.</p>
 *
 *  <p>Each line is drawn as two crossed quads (ribbons) along the segment plus three crossed squares at
 *  each end.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class SyncGroupLines {

    /** The ribbon's half-thickness, in blocks. */
    static final float RADIUS = 0.04F;

    /** Half-width of the squares drawn where a link meets its torch, in blocks. */
    static final float DOT = 0.09F;

    /** Alpha of the lines, 0.85 of full. */
    static final int ALPHA = Math.round(0.85F * 255.0F);

    /** Within this distance of the player, in blocks, grounded members are never culled. */
    public static final double FAR_BLOCKS = 512.0;

    /** Culls grounded members that are further than {@link #FAR_BLOCKS} from the player and not in a
     *  loaded chunk. */
    public record WorldGate(Loaded loaded, double x, double y, double z) {

        public static final WorldGate OPEN = new WorldGate(Loaded.ALL, 0.0D, 0.0D, 0.0D);

        public boolean skips(Spot spot) {
            double dx = spot.x() - x;
            double dy = spot.y() - y;
            double dz = spot.z() - z;
            // Squared distances avoid a square root: 512 * 512 = 262144. Inside that sphere a
            // member is kept even in an unloaded chunk, and past it only the loaded test decides.
            if (dx * dx + dy * dy + dz * dz <= FAR_BLOCKS * FAR_BLOCKS) {
                return false;
            }
            // BlockPos.containing floors each coordinate, so a centre such as (3.5, 64.5, -1.5)
            // maps back to block (3, 64, -2).
            return !loaded.test(BlockPos.containing(spot.x(), spot.y(), spot.z()));
        }
    }

    /** One segment between two points. */
    public record Segment(double x1, double y1, double z1, double x2, double y2, double z2) {}

    private SyncGroupLines() {}

    /** Whether a block is in a loaded chunk. */
    @FunctionalInterface
    public interface Loaded {

        Loaded ALL = pos -> true;

        boolean test(BlockPos pos);
    }

    /** A member as the renderer positions it: a world centre, optionally riding a carrier. */
    public record Spot(@Nullable CarrierId carrier,
                       @Nullable CarrierFrame frame,
                       double x, double y, double z) {

        /** A torch that is simply in the world. */
        public static Spot inWorld(BlockPos pos) {
            // Block corner plus half a block on each axis gives the centre, for example (3, 64,
            // -2) becomes (3.5, 64.5, -1.5).
            return new Spot(null, null, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        }

        /** A carried torch at its displayed centre. */
        public static Spot carried(CarrierId carrier, CarrierFrame frame) {
            Vector3d world = frame.blockCentre(new Vector3d());
            return new Spot(carrier, frame, world.x, world.y, world.z);
        }

        /** The block's centre in carrier-local space, written into {@code out}. */
        float[] centreOffset(float[] out) {
            // Needs a non-null frame, which the carried spots from Spot.carried always have. The
            // 0.5 shift turns the block's corner into its centre in carrier-local space.
            frame.cornerOffset(out);
            out[0] += 0.5F;
            out[1] += 0.5F;
            out[2] += 0.5F;
            return out;
        }

        @Nullable
        public CarrierId carrier() {
            return carrier;
        }

        @Nullable
        public CarrierFrame frame() {
            return frame;
        }
    }

    /** One pair of sync-group members and its segment in world space. For two members of the same
     *  carrier also the carrier frame and the segment in that carrier's local space; otherwise both are
     *  null. */
    public record Link(Segment world, @Nullable CarrierFrame carrier, @Nullable Segment local) {

        @Nullable
        public CarrierFrame carrier() {
            return carrier;
        }

        @Nullable
        public Segment local() {
            return local;
        }
    }

    /** One world segment between the centres of every pair of loaded members. Empty for a non-channel or
     *  for fewer than two members.
     *
     *  @param members block positions; repeats are collapsed, {@code null} entries dropped
     *  @param loaded  which positions are in loaded chunks; the others are skipped */
    public static List<Segment> lines(int channel, Collection<BlockPos> members, Loaded loaded) {
        List<Spot> spots = new ArrayList<>(members.size());
        for (BlockPos pos : members) {
            // Unloaded members are dropped here, so the ungated overload is enough below.
            if (pos != null && loaded.test(pos)) {
                spots.add(Spot.inWorld(pos));
            }
        }
        List<Segment> out = new ArrayList<>();
        for (Link link : links(channel, spots)) {
            out.add(link.world());
        }
        return out;
    }

    /** Every pairwise link between the given members, with no gate. */
    public static List<Link> links(int channel, Collection<Spot> members) {
        // OPEN holds Loaded.ALL, so it never skips anything.
        return links(channel, members, WorldGate.OPEN);
    }

    /** Every pairwise link between the given members: {@code n * (n - 1) / 2} for {@code n} distinct
     *  members. Empty for a non-channel or fewer than two members.
     *
     *  <p>Two members of the same carrier are linked in that carrier's local space and never gated. Any
     *  other pair is dropped when {@code gate} skips either end.</p> */
    public static List<Link> links(int channel, Collection<Spot> members, WorldGate gate) {
        if (!SyncTorchRule.isChannel(channel)) {
            return List.of();
        }
        // Record equality compares carrier, frame and all three coordinates. Only exact repeats
        // collapse, and the first occurrence keeps its place in the order.
        Set<Spot> seen = new HashSet<>();
        List<Spot> centres = new ArrayList<>(members.size());
        for (Spot spot : members) {
            if (spot != null && seen.add(spot)) {
                centres.add(spot);
            }
        }
        int count = centres.size();
        if (count < 2) {
            return List.of();
        }
        // Presized to n(n - 1) / 2, for example 4 members give 6 links.
        List<Link> out = new ArrayList<>(count * (count - 1) / 2);
        for (int i = 0; i < count; i++) {
            Spot from = centres.get(i);
            // Starting j at i + 1 yields each unordered pair once and never links a member to
            // itself.
            for (int j = i + 1; j < count; j++) {
                Spot to = centres.get(j);
                Segment world = new Segment(from.x(), from.y(), from.z(), to.x(), to.y(), to.z());
                // A null carrier never counts as shared, so two in-world spots always take the
                // gated branch.
                boolean together = from.carrier() != null && from.carrier().equals(to.carrier());
                if (together) {
                    // Both ends ride the same carrier, so only from's frame is stored with the
                    // link. The renderer applies that frame once and draws both local endpoints
                    // under it.
                    float[] a = from.centreOffset(new float[3]);
                    float[] b = to.centreOffset(new float[3]);
                    out.add(new Link(world, from.frame(), new Segment(a[0], a[1], a[2], b[0], b[1], b[2])));
                } else if (!gate.skips(from) && !gate.skips(to)) {
                    out.add(new Link(world, null, null));
                }
            }
        }
        return out;
    }

    static void emitSegment(PoseStack.Pose pose, VertexConsumer buffer, Segment segment, int argb) {
        // Takes its own 12-float scratch on each call, so callers share nothing.
        Render.emit(pose, buffer, new float[12], segment, argb);
    }

    static RenderType lineType() {
        return Render.TYPE;
    }

    /** The channel's colour with the lines' alpha. */
    static int argbOf(int channel) {
        // Shifts and & bind tighter than |, so this is (colour & 0xFFFFFF) | (217 << 24). For
        // example 0xFF0000 becomes 0xD9FF0000.
        return SyncTorchRule.colour(channel) & 0xFFFFFF | ALPHA << 24;
    }

    /** Whether a point can be seen. */
    public interface Visible {

        Visible ALL = (x, y, z) -> true;

        boolean test(double x, double y, double z);
    }

    /** Whether any of {@code spots} passes {@code visible}. */
    public static boolean anyVisible(Collection<Spot> spots, Visible visible) {
        for (Spot spot : spots) {
            if (spot != null && visible.test(spot.x(), spot.y(), spot.z())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the local player has a clear line of sight to the centre of {@code pos}; true when there
     *  is no player. */
    public static boolean seesBlock(ClientLevel level, BlockPos pos) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return true;
        }
        return Render.sees(level, player.getEyePosition(), pos.getX() + 0.5D, pos.getY() + 0.5D,
                pos.getZ() + 0.5D);
    }

    static final class Render {

        /**
         * With no depth test the lines show through walls, and colour-only writes keep them from
         * hiding later geometry. Each quad is emitted with a single winding, so NO_CULL is what
         * makes it visible from both sides.
         */
        private static final RenderType TYPE = RenderType.create("redstonecircuit_sync_group_lines",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));

        private Render() {}

        /** Draws the links of every given channel that has at least one member in sight. */
        static void draw(PoseStack pose, ClientLevel level, Collection<Integer> channels, float partialTick) {
            WorldGate gate = gateOf(level);
            Visible sight = sightOf(level);
            // Insertion order keeps the drawing order the same as the channel order.
            Map<Integer, List<Link>> groups = new LinkedHashMap<>();
            for (int channel : channels) {
                List<Spot> members = spots(level, channel, partialTick,
                        SyncGroupView.membersOf(level.dimension(), channel), level::hasChunkAt);
                // One visible member is enough to draw every link of the channel, including links
                // to hidden members.
                if (!anyVisible(members, sight)) {
                    continue;
                }
                List<Link> found = links(channel, members, gate);
                if (!found.isEmpty()) {
                    groups.put(channel, found);
                }
            }
            // With nothing to draw, no buffer is allocated.
            if (groups.isEmpty()) {
                return;
            }
            // endBatch has to run inside this block, because the builder it writes to is closed
            // when the block ends.
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(1536)) {
                MultiBufferSource.BufferSource source = MultiBufferSource.immediate(bytes);
                VertexConsumer buffer = source.getBuffer(TYPE);
                // One scratch array serves every quad. square writes all 12 floats before it reads
                // any of them.
                float[] frame = new float[12];
                for (Map.Entry<Integer, List<Link>> group : groups.entrySet()) {
                    int argb = argbOf(group.getKey());
                    for (Link link : group.getValue()) {
                        if (link.local() == null) {
                            emit(pose.last(), buffer, frame, link.world(), argb);
                            continue;
                        }
                        // Push and pop keep the carrier transform to this one link, whose
                        // endpoints are in carrier-local space.
                        pose.pushPose();
                        HostRenderPass.applyCarrierFrame(pose, link.carrier());
                        emit(pose.last(), buffer, frame, link.local(), argb);
                        pose.popPose();
                    }
                }
                source.endBatch(TYPE);
            }
        }

        /** The loaded world members plus the carried members whose carrier has a current pose. */
        private static List<Spot> spots(ClientLevel level, int channel, float partialTick,
                                        Collection<BlockPos> world, Loaded loaded) {
            List<Spot> spots = new ArrayList<>(world.size());
            for (BlockPos pos : world) {
                if (pos != null && loaded.test(pos)) {
                    spots.add(Spot.inWorld(pos));
                }
            }
            // Grouping by carrier means each carrier's pose is looked up once, however many
            // members it holds.
            Map<CarrierId, List<BlockPos>> byCarrier = new LinkedHashMap<>();
            for (RCNetwork.SyncGroupPayload.CarriedMember member
                    : SyncGroupView.carriedOf(level.dimension(), channel)) {
                byCarrier.computeIfAbsent(member.carrier(), id -> new ArrayList<>()).add(member.local());
            }
            for (Map.Entry<CarrierId, List<BlockPos>> entry : byCarrier.entrySet()) {
                CarrierPose pose = poseOf(level, entry.getKey(), partialTick);
                // A carrier with no pose, or only a stale one, contributes none of its members.
                if (pose == null) {
                    continue;
                }
                for (BlockPos local : entry.getValue()) {
                    spots.add(Spot.carried(entry.getKey(),
                            CarrierFrame.forBlock(pose, new Vector3d(local.getX(), local.getY(), local.getZ()))));
                }
            }
            return spots;
        }

        /** The carrier's render pose, from the physics compat or else the host cache; null when there is
         *  none or the cached pose is stale. */
        @Nullable
        private static CarrierPose poseOf(ClientLevel level, CarrierId carrier, float partialTick) {
            CarrierPose pose = PhysicsCompat.renderPoseOf(level, carrier, partialTick);
            if (pose == null) {
                pose = ClientHostCache.carrierPose(carrier, partialTick);
            }
            // The age check reads the host cache's age even when the pose came from the physics
            // compat.
            if (pose != null && ClientHostCache.carrierPoseAge(carrier) <= ClientHostCache.staleTicks()) {
                return pose;
            }
            return null;
        }

        private static Visible sightOf(ClientLevel level) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return Visible.ALL;
            }
            Vec3 eye = player.getEyePosition();
            return (x, y, z) -> sees(level, eye, x, y, z);
        }

        /** A clip that misses everything or stops at the target block itself counts as seen. */
        private static boolean sees(ClientLevel level, Vec3 eye, double x, double y, double z) {
            // The target is the block containing the point, so for a centre point that is the
            // member's own block.
            BlockPos target = BlockPos.containing(x, y, z);
            // The clip uses collision shapes and ignores fluids, so water does not hide a member.
            BlockHitResult hit = level.clip(new ClipContext(eye, new Vec3(x, y, z), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, Minecraft.getInstance().player));
            return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
        }

        private static WorldGate gateOf(ClientLevel level) {
            LocalPlayer player = Minecraft.getInstance().player;
            // Without a player every member passes the gate.
            return player == null ? WorldGate.OPEN
                    : new WorldGate(level::hasChunkAt, player.getX(), player.getY(), player.getZ());
        }

        /** Two crossed ribbons along the segment and a dot at each end; nothing for a zero-length one. */
        private static void emit(PoseStack.Pose pose, VertexConsumer buffer, float[] frame, Segment segment,
                                 int argb) {
            float x1 = (float) segment.x1();
            float y1 = (float) segment.y1();
            float z1 = (float) segment.z1();
            float x2 = (float) segment.x2();
            float y2 = (float) segment.y2();
            float z2 = (float) segment.z2();
            float dx = x2 - x1;
            float dy = y2 - y1;
            float dz = z2 - z1;
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident ends give zero length; returning here avoids dividing by zero below.
            if (length <= 0.0F) {
                return;
            }
            float[] u = new float[3];
            // u is found for the unit direction. Because u is perpendicular and also unit length,
            // the v below is unit length and at right angles to both.
            perpendicular(dx / length, dy / length, dz / length, u);
            // v = u x direction, the second axis across the segment
            float[] v = {
                    u[1] * dz / length - u[2] * dy / length,
                    u[2] * dx / length - u[0] * dz / length,
                    u[0] * dy / length - u[1] * dx / length};
            // Each ribbon is centred on the midpoint and reaches half the delta each way, so
            // together the two halves span the whole segment.
            float cx = (x1 + x2) / 2.0F;
            float cy = (y1 + y2) / 2.0F;
            float cz = (z1 + z2) / 2.0F;
            // The across half-axis is u * RADIUS, which makes each ribbon 0.08 blocks wide.
            ribbon(pose, buffer, frame, argb, cx, cy, cz, dx / 2.0F, dy / 2.0F, dz / 2.0F, u);
            ribbon(pose, buffer, frame, argb, cx, cy, cz, dx / 2.0F, dy / 2.0F, dz / 2.0F, v);
            dot(pose, buffer, frame, argb, x1, y1, z1);
            dot(pose, buffer, frame, argb, x2, y2, z2);
        }

        private static void ribbon(PoseStack.Pose pose, VertexConsumer buffer, float[] frame, int argb,
                                   float cx, float cy, float cz, float hx, float hy, float hz, float[] across) {
            square(pose, buffer, frame, argb, cx, cy, cz,
                    across[0] * RADIUS, across[1] * RADIUS, across[2] * RADIUS, hx, hy, hz);
        }

        /** Three axis-aligned squares crossing at the point. */
        private static void dot(PoseStack.Pose pose, VertexConsumer buffer, float[] frame, int argb,
                                float x, float y, float z) {
            // These lie in the XY, YZ and XZ planes in turn, each 2 * DOT = 0.18 blocks across.
            square(pose, buffer, frame, argb, x, y, z, DOT, 0.0F, 0.0F, 0.0F, DOT, 0.0F);
            square(pose, buffer, frame, argb, x, y, z, 0.0F, DOT, 0.0F, 0.0F, 0.0F, DOT);
            square(pose, buffer, frame, argb, x, y, z, DOT, 0.0F, 0.0F, 0.0F, 0.0F, DOT);
        }

        /** One quad centred on {@code c} with half-axes {@code a} and {@code b}. */
        private static void square(PoseStack.Pose pose, VertexConsumer buffer, float[] frame, int argb,
                                   float cx, float cy, float cz, float ax, float ay, float az,
                                   float bx, float by, float bz) {
            // Corners go -a-b, +a-b, +a+b, -a+b around the quad. QUADS mode reads each 4
            // consecutive vertices as one quad, so the order must stay around the rim.
            corner(frame, 0, cx - ax - bx, cy - ay - by, cz - az - bz);
            corner(frame, 3, cx + ax - bx, cy + ay - by, cz + az - bz);
            corner(frame, 6, cx + ax + bx, cy + ay + by, cz + az + bz);
            corner(frame, 9, cx - ax + bx, cy - ay + by, cz - az + bz);
            for (int index = 0; index < 4; index++) {
                buffer.addVertex(pose, frame[index * 3], frame[index * 3 + 1], frame[index * 3 + 2]).setColor(argb);
            }
        }

        private static void corner(float[] frame, int at, float x, float y, float z) {
            frame[at] = x;
            frame[at + 1] = y;
            frame[at + 2] = z;
        }

        /** A unit vector perpendicular to the unit vector {@code (x, y, z)}, crossed with the axis it
         *  leans on least. */
        private static void perpendicular(float x, float y, float z, float[] out) {
            float ax = Math.abs(x);
            float ay = Math.abs(y);
            float az = Math.abs(z);
            // This picks the axis with the smallest absolute component, with ties going to x and
            // then y. For direction (0, 0, 1) the pick is x, and the result is (0, 1, 0).
            float hx = ax <= ay && ax <= az ? 1.0F : 0.0F;
            float hy = hx == 0.0F && ay <= az ? 1.0F : 0.0F;
            float hz = hx == 0.0F && hy == 0.0F ? 1.0F : 0.0F;
            // This is (x, y, z) crossed with the chosen axis. For a unit input the smallest
            // component is at most 1/√3, so the cross has length at least √(2/3) and the division
            // below never hits zero.
            float cx = y * hz - z * hy;
            float cy = z * hx - x * hz;
            float cz = x * hy - y * hx;
            float length = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            out[0] = cx / length;
            out[1] = cy / length;
            out[2] = cz / length;
        }
    }
}
