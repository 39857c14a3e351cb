package com.sellatra.redstonecircuit.network;

import com.sellatra.redstonecircuit.carrier.CarriedHost;
import com.sellatra.redstonecircuit.carrier.CarriedHostIndex;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.SyncGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Tells clients what the hosts hold: world host changes, carriers with their poses and hosts, and the
 * sync-group rosters. A player who joins, changes dimension or respawns gets the whole state of their
 * level at once.
 *
 * <p>Slots are copied before they are sent, so a payload never shares a slot with the live store.
 */
@EventBusSubscriber(modid = "redstonecircuit")
public final class HostSync {

    /** What each dimension's players were last told about the sync groups, as "channel@member" keys. */
    private static final Map<ResourceKey<Level>, Set<String>> SENT_GROUPS = new HashMap<>();

    private HostSync() {}

    /** Forgets what the dimension's players were told about the sync groups. */
    public static void forget(ResourceKey<Level> dimension) {
        SENT_GROUPS.remove(dimension);
    }

    // ------------------------------------------------------------------------------- world hosts

    /** One world host changed; a null slot means the position holds nothing any more. */
    public static void broadcast(ServerLevel level, BlockPos pos, @Nullable Slot slot) {
        broadcast(level, List.of(new HostEntry(pos.immutable(), slot)));
    }

    /** Several world hosts changed at once. */
    public static void broadcast(ServerLevel level, List<HostEntry> entries) {
        if (entries.isEmpty()) return;
        List<HostEntry> copies = new ArrayList<>(entries.size());
        for (HostEntry entry : entries) {
            copies.add(new HostEntry(entry.pos(), entry.slot() == null ? null : entry.slot().copy()));
        }
        sendToLevel(level, new RCNetwork.HostSlotPayload(level.dimension(), copies));
    }

    /** The world host at {@code pos} is gone. */
    public static void broadcastRemoval(ServerLevel level, BlockPos pos) {
        broadcast(level, List.of(HostEntry.removed(pos.immutable())));
    }

    /** Tells clients what the world store holds at {@code pos} now, or that it holds nothing. */
    public static void publishWorldEntry(ServerLevel level, BlockPos pos) {
        publishWorldEntries(level, List.of(pos));
    }

    /** {@link #publishWorldEntry} for several positions, in one message. */
    public static void publishWorldEntries(ServerLevel level, List<BlockPos> positions) {
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        List<HostEntry> entries = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            entries.add(new HostEntry(pos.immutable(), store.slotAt(pos)));
        }
        broadcast(level, entries);
    }

    // ---------------------------------------------------------------------------------- carriers

    /**
     * One carrier: its pose and every host it still carries, plus the local positions that were
     * removed from it. A null pose announces that the carrier is gone.
     */
    public static void broadcastCarrier(ServerLevel level, CarrierId carrier, @Nullable CarriedHostIndex index,
                                        @Nullable CarrierPose pose, List<BlockPos> removed) {
        List<CarrierIndex.CarriedView> hosts = pose == null ? List.of() : viewsOf(index, carrier);
        sendToLevel(level, new RCNetwork.CarrierPayload(level.dimension(), carrier, pose, hosts,
                List.copyOf(removed)));
        CarrierTrace.noteCarrierSent(level.dimension(), hosts.size());
    }

    /**
     * A carrier's new pose, sent with the hosts it carries so the client always holds the whole
     * carrier. A heartbeat ({@code countAsChange} false) is not counted as a carrier sent.
     */
    public static void broadcastPose(ServerLevel level, CarrierId carrier, CarrierPose pose, boolean countAsChange) {
        List<CarrierIndex.CarriedView> hosts = viewsOf(CarrierStore.indexOf(level), carrier);
        sendToLevel(level, new RCNetwork.CarrierPayload(level.dimension(), carrier, pose, hosts));
        if (countAsChange) {
            CarrierTrace.noteCarrierSent(level.dimension(), hosts.size());
        }
    }

    /** The carrier's live hosts, as the client files them. */
    private static List<CarrierIndex.CarriedView> viewsOf(@Nullable CarriedHostIndex index, CarrierId carrier) {
        if (index == null) return List.of();
        List<CarrierIndex.CarriedView> views = new ArrayList<>();
        for (CarriedHost host : index.liveHostsOf(carrier)) {
            if (host.slot() != null) {
                views.add(new CarrierIndex.CarriedView(carrier, host.localPos(), host.origin(), host.at(),
                        host.slot().copy()));
            }
        }
        return List.copyOf(views);
    }

    // ------------------------------------------------------------------------------- sync groups

    /** The level's sync-group rosters, standing and carried members, to every player in it. */
    public static void broadcastSyncGroups(ServerLevel level) {
        RCNetwork.SyncGroupPayload payload = syncGroupsOf(level);
        SENT_GROUPS.put(level.dimension(), keysOf(payload));
        sendToLevel(level, payload);
    }

    /** {@link #broadcastSyncGroups}, but only when a member the players were told about has left. */
    public static void broadcastSyncGroupsIfMemberLeft(ServerLevel level) {
        RCNetwork.SyncGroupPayload payload = syncGroupsOf(level);
        Set<String> now = keysOf(payload);
        Set<String> sent = SENT_GROUPS.get(level.dimension());
        if (sent == null || now.containsAll(sent)) return;
        SENT_GROUPS.put(level.dimension(), now);
        sendToLevel(level, payload);
    }

    private static RCNetwork.SyncGroupPayload syncGroupsOf(ServerLevel level) {
        SyncGroups.Snapshot snapshot = SyncGroups.snapshotOf(level);
        Set<Integer> channels = new LinkedHashSet<>(snapshot.standing().keySet());
        channels.addAll(snapshot.carried().keySet());
        List<RCNetwork.SyncGroupPayload.SyncGroup> groups = new ArrayList<>(channels.size());
        for (int channel : channels) {
            Collection<BlockPos> standing = snapshot.standing().getOrDefault(channel, List.of());
            List<RCNetwork.SyncGroupPayload.CarriedMember> carried = new ArrayList<>();
            for (SyncGroups.CarriedSpot spot : snapshot.carried().getOrDefault(channel, List.of())) {
                carried.add(new RCNetwork.SyncGroupPayload.CarriedMember(spot.carrier(), spot.local()));
            }
            groups.add(new RCNetwork.SyncGroupPayload.SyncGroup(channel, List.copyOf(standing), List.copyOf(carried)));
        }
        return new RCNetwork.SyncGroupPayload(level.dimension(), List.copyOf(groups));
    }

    private static Set<String> keysOf(RCNetwork.SyncGroupPayload payload) {
        Set<String> keys = new HashSet<>();
        for (RCNetwork.SyncGroupPayload.SyncGroup group : payload.groups()) {
            for (BlockPos member : group.members()) {
                keys.add(group.channel() + "@" + member.asLong());
            }
            for (RCNetwork.SyncGroupPayload.CarriedMember member : group.carried()) {
                keys.add(group.channel() + "@" + member.carrier().uuid() + "/" + member.local().asLong());
            }
        }
        return keys;
    }

    // --------------------------------------------------------------------------------- snapshots

    /** Everything a client needs about the player's level: world hosts, carriers and sync groups. */
    private static void sendSnapshotTo(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ResourceKey<Level> dimension = level.dimension();

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        List<HostEntry> hosts = new ArrayList<>();
        for (BlockPos pos : store.positions()) {
            Slot slot = store.slotAt(pos);
            if (slot != null) {
                hosts.add(new HostEntry(pos, slot.copy()));
            }
        }
        PacketDistributor.sendToPlayer(player, new RCNetwork.HostSnapshotPayload(dimension, hosts));

        CarriedHostIndex index = CarrierStore.indexOf(level);
        List<CarrierId> carriers = index == null ? List.of() : index.carriers();
        List<RCNetwork.CarrierPayload> payloads = new ArrayList<>(carriers.size());
        for (CarrierId carrier : carriers) {
            List<CarrierIndex.CarriedView> views = viewsOf(index, carrier);
            if (!views.isEmpty()) {
                payloads.add(new RCNetwork.CarrierPayload(dimension, carrier, CarrierStore.poseOf(level, carrier), views));
            }
        }
        PacketDistributor.sendToPlayer(player, new RCNetwork.CarrierSnapshotPayload(dimension, List.copyOf(payloads)));
        CarrierTrace.noteSnapshotSent(dimension, payloads.size());
        CarrierStore.noteSnapshotSent(level, carriers);

        RCNetwork.SyncGroupPayload groups = syncGroupsOf(level);
        SENT_GROUPS.put(dimension, keysOf(groups));
        PacketDistributor.sendToPlayer(player, groups);
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendSnapshotTo(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendSnapshotTo(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendSnapshotTo(player);
        }
    }

    private static void sendToLevel(ServerLevel level, CustomPacketPayload payload) {
        for (ServerPlayer player : level.players()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }
}
