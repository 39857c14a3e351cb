package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.carrier.CarrierHostCheck;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;
import com.sellatra.redstonecircuit.carrier.LandedHosts;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.Slot;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of the hosts: the world hosts of each dimension, by position, and the hosts riding
 * carriers, with the carriers' poses. Fed by {@code RCNetwork}'s client handlers, read by the overlay,
 * the sync lines and the Jade tooltip, and forgotten on logout.
 *
 * <p>A carrier message lists every host the carrier still carries. A host that drops out of that list
 * without being named as removed was put down: it is kept as landed, drawn at the block it landed on
 * while no block stands there. The hosts of a carrier whose pose went stale are kept as expired, drawn
 * at the block they came from until the carrier is heard of again.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "redstonecircuit", value = Dist.CLIENT)
public final class ClientHostCache {

    /** A pose older than this many client ticks is stale; the tick sweep drops its carrier. */
    private static final long STALE_TICKS = 60L;

    private static final Map<ResourceKey<Level>, Long2ObjectMap<Slot>> WORLD = new HashMap<>();
    private static final CarrierIndex CARRIED = new CarrierIndex();
    private static final LandedHosts LANDED = new LandedHosts();
    private static final List<CarrierIndex.CarriedView> EXPIRED = new ArrayList<>();

    private ClientHostCache() {}

    // ---------------------------------------------------------------------------- network input

    /** Replaces everything known about the world hosts of {@code dimension}. */
    public static void applySnapshot(ResourceKey<Level> dimension, List<HostEntry> entries) {
        Long2ObjectMap<Slot> hosts = new Long2ObjectOpenHashMap<>();
        for (HostEntry entry : entries) {
            if (entry.slot() != null) {
                hosts.put(entry.pos().asLong(), entry.slot());
            }
        }
        WORLD.put(dimension, hosts);
    }

    /** Applies changed world hosts; an entry without a slot removes the host. */
    public static void applyChanges(ResourceKey<Level> dimension, List<HostEntry> entries) {
        Long2ObjectMap<Slot> hosts = WORLD.computeIfAbsent(dimension, key -> new Long2ObjectOpenHashMap<>());
        for (HostEntry entry : entries) {
            if (entry.slot() == null) {
                hosts.remove(entry.pos().asLong());
                // Nothing is held there any more, so nothing landed there is drawn either.
                if (CARRIED.acceptsDimension(dimension)) {
                    LANDED.forgetAt(entry.pos());
                }
            } else {
                hosts.put(entry.pos().asLong(), entry.slot());
            }
        }
    }

    /**
     * Applies one carrier's message: with a pose, the carrier's whole host list; without one, the
     * carrier is gone. Hosts named in {@code removed} are forgotten; any other host that left the
     * carrier is kept as landed.
     */
    public static void applyCarrier(ResourceKey<Level> dimension, CarrierId carrier, @Nullable CarrierPose pose,
                                    List<CarrierIndex.CarriedView> hosts, List<BlockPos> removed) {
        if (CARRIED.dimension() != null && !CARRIED.acceptsDimension(dimension)) {
            return;
        }
        EXPIRED.removeIf(view -> view.carrier().equals(carrier));
        List<CarrierIndex.CarriedView> before = CARRIED.viewsOf(carrier);
        List<CarrierIndex.CarriedView> departed = LandedHosts.departed(before, hosts, pose == null);
        if (pose == null) {
            CARRIED.drop(carrier);
        } else {
            for (CarrierIndex.CarriedView gone : departed) {
                CARRIED.removeHost(gone);
            }
            List<BlockPos> riding = new ArrayList<>(hosts.size());
            for (CarrierIndex.CarriedView host : hosts) {
                CARRIED.applyHost(dimension, host);
                riding.add(host.localPos());
            }
            CARRIED.applyPose(dimension, carrier, pose);
            // A host picked up again is no longer landed.
            LANDED.forgetHosts(carrier, riding);
        }
        LandedHosts.Forget forget = LandedHosts.forget(departed, removed, carrier);
        LANDED.stow(forget.kept());
        LANDED.forgetHosts(carrier, removed);
        CarrierTrace.noteClientIndex(dimension, CARRIED.carrierCount(), CARRIED.size());
    }

    /** Replaces every carrier of {@code dimension} at once; what was landed or expired before is forgotten. */
    public static void applyCarrierSnapshot(ResourceKey<Level> dimension, List<CarrierIndex.CarriedView> hosts,
                                            Map<CarrierId, CarrierPose> poses) {
        CARRIED.applySnapshot(dimension, hosts, poses);
        LANDED.clear();
        EXPIRED.clear();
        CarrierTrace.noteClientIndex(dimension, CARRIED.carrierCount(), CARRIED.size());
    }

    /** Forgets everything. */
    public static void clear() {
        WORLD.clear();
        CARRIED.clear();
        LANDED.clear();
        EXPIRED.clear();
    }

    // ---------------------------------------------------------------------------------- lookups

    /** The world host's slot at {@code pos}, or null. */
    @Nullable
    public static Slot slotAt(ResourceKey<Level> dimension, BlockPos pos) {
        Long2ObjectMap<Slot> hosts = WORLD.get(dimension);
        return hosts == null ? null : hosts.get(pos.asLong());
    }

    /** Every world host of {@code dimension}, by packed position; a copy. */
    static Long2ObjectMap<Slot> worldHosts(ResourceKey<Level> dimension) {
        Long2ObjectMap<Slot> hosts = WORLD.get(dimension);
        return hosts == null ? new Long2ObjectOpenHashMap<>() : new Long2ObjectOpenHashMap<>(hosts);
    }

    /** The carried host whose carrier-local position is {@code local}, in any carrier, or null. */
    @Nullable
    public static CarrierIndex.CarriedView carriedHostAtLocal(ResourceKey<Level> dimension, BlockPos local) {
        if (!CARRIED.acceptsDimension(dimension)) {
            return null;
        }
        for (CarrierIndex.CarriedView view : CARRIED.atLocalCoordinate(local)) {
            if (view.slot() != null) {
                return view;
            }
        }
        return null;
    }

    /** The slot riding {@code carrier} at {@code local}, or null. */
    @Nullable
    static Slot carriedSlotAt(CarrierId carrier, BlockPos local) {
        CarrierIndex.CarriedView view = CARRIED.atLocal(carrier, local);
        return view == null ? null : view.slot();
    }

    /** The carried, landed and expired hosts near {@code centre}, ready to draw at {@code partialTick}. */
    static List<CarrierIndex.Drawable> drawablesNear(ResourceKey<Level> dimension, BlockPos centre, int sectionRadius,
                                                     double partialTick) {
        return CARRIED.drawablesNear(dimension, centre, sectionRadius, LANDED, EXPIRED, partialTick);
    }

    /** The carrier's pose between its last two poses at {@code partialTick}, or null. */
    @Nullable
    public static CarrierPose carrierPose(CarrierId carrier, float partialTick) {
        return CARRIED.poseOf(carrier, partialTick);
    }

    /** Client ticks since the carrier's last pose arrived, or -1 without one. */
    public static long carrierPoseAge(CarrierId carrier) {
        return CARRIED.poseAge(carrier);
    }

    /** Poses older than this are stale. */
    public static long staleTicks() {
        return STALE_TICKS;
    }

    /** The carriers that have a pose. */
    public static List<CarrierId> carriers() {
        return CARRIED.carriers();
    }

    // ----------------------------------------------------------------------------------- counts

    public static int carrierCount() {
        return CARRIED.carrierCount();
    }

    /** Carried hosts, over every carrier. */
    public static int carriedSize() {
        return CARRIED.size();
    }

    public static int landedCount() {
        return LANDED.size();
    }

    /** Carried hosts drawn at their fallback block, for want of a current pose. */
    public static int fallbackCount() {
        int count = 0;
        for (CarrierIndex.CarriedView view : CARRIED.all()) {
            if (CARRIED.isPoseStale(view.carrier(), STALE_TICKS)) {
                count++;
            }
        }
        return count;
    }

    public static int staleCarrierCount() {
        return CARRIED.staleCarriers(STALE_TICKS).size();
    }

    /** Carried hosts whose carrier the client has no pose for. */
    public static int hostsWithoutPose() {
        return CARRIED.hostsWithoutPose();
    }

    /** "id:age(hosts)" for every carrier the client holds, poses or not. */
    public static String describeCarrierAges() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<CarrierId, Long> entry : CARRIED.poseAges().entrySet()) {
            append(out, entry.getKey(), entry.getValue() + "t");
        }
        for (CarrierId carrier : CARRIED.carriersWithoutPose()) {
            append(out, carrier, "no pose");
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    private static void append(StringBuilder out, CarrierId carrier, String age) {
        if (out.length() > 0) {
            out.append(", ");
        }
        out.append(carrier.shortId()).append(':').append(age)
                .append('(').append(CARRIED.viewsOf(carrier).size()).append(" host(s))");
    }

    // ----------------------------------------------------------------------------- origin sweep

    /**
     * One walk over the client's carriers by the sections their hosts came from: how many hosts lie
     * within {@code sectionRadius} sections of {@code shift}, which carriers an origin-only walk would
     * miss entirely, and which have no pose.
     */
    public record CarrierSweep(boolean dimensionKnown, int carriers, int collected, int originOnlySkipped,
                               int noPose, List<CarrierSection> problems) {

        public int problemCount() {
            return problems.size();
        }
    }

    /** A carrier the sweep found wanting. */
    public record CarrierSection(CarrierId carrier, SectionCheck check) {}

    /** What the sweep found about one carrier's hosts. */
    public record SectionCheck(CarrierId carrier, @Nullable BlockPos poseSection, int walkedHosts, int totalHosts,
                               boolean offered, boolean hasPose) {

        public String describe() {
            return "carrier " + carrier.shortId()
                    + (hasPose ? " poseSection=" + CarrierHostCheck.section(poseSection)
                    : " has NO POSE (its hosts can only be drawn at their fallback block)")
                    + " hosts walked=" + walkedHosts + "/" + totalHosts
                    + (offered ? "" : " *** every host's origin is outside the walked sections: an origin-only"
                    + " walk never offers this carrier ***");
        }
    }

    public static CarrierSweep carrierSweep(ResourceKey<Level> dimension, @Nullable BlockPos centre, int sectionRadius,
                                            @Nullable BlockPos shift) {
        if (!CARRIED.acceptsDimension(dimension)) {
            return new CarrierSweep(false, 0, 0, 0, 0, List.of());
        }
        BlockPos around = shift != null ? shift : centre;
        List<CarrierId> carriers = new ArrayList<>(CARRIED.carriers());
        List<CarrierId> withoutPose = CARRIED.carriersWithoutPose();
        carriers.addAll(withoutPose);
        int collected = 0;
        int originOnlySkipped = 0;
        List<CarrierSection> problems = new ArrayList<>();
        for (CarrierId carrier : carriers) {
            CarrierIndex.SectionWalk walk = CARRIED.sectionWalk(carrier, around, around == null ? -1 : sectionRadius);
            collected += walk.walkedHosts();
            boolean hasPose = !withoutPose.contains(carrier);
            if (!walk.offered()) {
                originOnlySkipped++;
            }
            if (!walk.offered() || !hasPose) {
                CarrierPose pose = CARRIED.poseOf(carrier);
                BlockPos at = pose == null ? null
                        : BlockPos.containing(pose.position().x(), pose.position().y(), pose.position().z());
                BlockPos poseSection = at == null ? null : new BlockPos(SectionPos.blockToSectionCoord(at.getX()),
                        SectionPos.blockToSectionCoord(at.getY()), SectionPos.blockToSectionCoord(at.getZ()));
                problems.add(new CarrierSection(carrier, new SectionCheck(carrier, poseSection,
                        walk.walkedHosts(), walk.totalHosts(), walk.offered(), hasPose)));
            }
        }
        return new CarrierSweep(true, carriers.size(), collected, originOnlySkipped, withoutPose.size(),
                List.copyOf(problems));
    }

    // ----------------------------------------------------------------------------------- events

    /** Ages the poses and drops the carriers whose pose went stale, keeping their hosts as expired. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        CARRIED.tick();
        for (CarrierId stale : CARRIED.staleCarriers(STALE_TICKS)) {
            EXPIRED.addAll(CARRIED.viewsOf(stale));
        }
        List<CarrierId> dropped = CARRIED.expireStale(STALE_TICKS);
        if (!dropped.isEmpty() && RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] client: dropped {} carrier(s) whose pose is older than {} tick(s)",
                    dropped.size(), STALE_TICKS);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        WrenchClientState.clear();
    }
}
