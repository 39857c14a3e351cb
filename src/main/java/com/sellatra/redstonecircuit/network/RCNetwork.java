/*
 * Registers every payload of the mod with NeoForge and defines each one as a record with its wire
 * codec and receive handler. A sender builds a record, its private encode writes the fields in a
 * fixed order, and the matching decode reads them back in exactly that order. Decoders check
 * ranges and throw a DecoderException on bad input. Each handler defers its work with
 * context.enqueueWork, which runs it on the game's main thread. Client-bound handlers feed client
 * caches and screens, and server-bound handlers check the sending player before editing anything.
 * Several payloads share the slot, carrier and pose helpers, and SyncGroupPayload keeps one static
 * sink that the client installs.
 */
package com.sellatra.redstonecircuit.network;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RedstoneCircuit;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.ControllerBlock;
import com.sellatra.redstonecircuit.block.ExtenderBlock;
import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.RcPlateBlock;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.blueprint.BlueprintExport;
import com.sellatra.redstonecircuit.blueprint.BlueprintUploadRequests;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierKind;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.client.ClientHostCache;
import com.sellatra.redstonecircuit.client.DeviceScreens;
import com.sellatra.redstonecircuit.client.LogicIntegratorScreens;
import com.sellatra.redstonecircuit.client.StructureLiveViews;
import com.sellatra.redstonecircuit.client.StructurePreviewClient;
import com.sellatra.redstonecircuit.client.StructureScreens;
import com.sellatra.redstonecircuit.client.SyncGroupView;
import com.sellatra.redstonecircuit.client.WrenchClientState;
import com.sellatra.redstonecircuit.data.HostEntry;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.logic.LogicGate;
import com.sellatra.redstonecircuit.structure.PreviewRegion;
import com.sellatra.redstonecircuit.structure.RegionEditor;
import com.sellatra.redstonecircuit.structure.StructureEdits;
import com.sellatra.redstonecircuit.structure.StructureLiveView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Registration and wire forms of every packet. */
public final class RCNetwork {

    /**
     * The registrar is created with this string as the version of every payload registered below,
     * so it should change whenever a wire form in this class changes.
     */
    private static final String VERSION = "15";

    private RCNetwork() {}

    /**
     * Each payload is bound to its TYPE, its STREAM_CODEC and a lambda calling its private handle.
     * playToClient marks the server-to-client payloads and playToServer marks the client-to-server
     * ones, which are the manual trigger, structure edit, logic edit, schematic selection and
     * device edit. A payload can only travel in the direction it is registered for.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // All registrations below go through this one registrar, so they share the VERSION string.
        PayloadRegistrar registrar = event.registrar(VERSION);
        registrar.playToClient(
                HostSnapshotPayload.TYPE, HostSnapshotPayload.STREAM_CODEC,
                (payload, context) -> HostSnapshotPayload.handle(payload, context));
        registrar.playToClient(
                HostSlotPayload.TYPE, HostSlotPayload.STREAM_CODEC,
                (payload, context) -> HostSlotPayload.handle(payload, context));
        registrar.playToClient(
                SyncGroupPayload.TYPE, SyncGroupPayload.STREAM_CODEC,
                (payload, context) -> SyncGroupPayload.handle(payload, context));
        registrar.playToClient(
                WrenchSelectionPayload.TYPE, WrenchSelectionPayload.STREAM_CODEC,
                (payload, context) -> WrenchSelectionPayload.handle(payload, context));
        registrar.playToClient(
                CarrierPayload.TYPE, CarrierPayload.STREAM_CODEC,
                (payload, context) -> CarrierPayload.handle(payload, context));
        registrar.playToClient(
                CarrierSnapshotPayload.TYPE, CarrierSnapshotPayload.STREAM_CODEC,
                (payload, context) -> CarrierSnapshotPayload.handle(payload, context));
        registrar.playToServer(
                ManualTriggerPayload.TYPE, ManualTriggerPayload.STREAM_CODEC,
                (payload, context) -> ManualTriggerPayload.handle(payload, context));
        registrar.playToClient(
                PreviewSnapshotPayload.TYPE, PreviewSnapshotPayload.STREAM_CODEC,
                (payload, context) -> PreviewSnapshotPayload.handle(payload, context));
        registrar.playToServer(
                StructureEditPayload.TYPE, StructureEditPayload.STREAM_CODEC,
                (payload, context) -> StructureEditPayload.handle(payload, context));
        registrar.playToClient(
                StructureLivePayload.TYPE, StructureLivePayload.STREAM_CODEC,
                (payload, context) -> StructureLivePayload.handle(payload, context));
        registrar.playToClient(
                StructureMovePayload.TYPE, StructureMovePayload.STREAM_CODEC,
                (payload, context) -> StructureMovePayload.handle(payload, context));
        registrar.playToClient(
                OpenStructureScreenPayload.TYPE, OpenStructureScreenPayload.STREAM_CODEC,
                (payload, context) -> OpenStructureScreenPayload.handle(payload, context));
        registrar.playToClient(
                LogicViewPayload.TYPE, LogicViewPayload.STREAM_CODEC,
                (payload, context) -> LogicViewPayload.handle(payload, context));
        registrar.playToServer(
                LogicEditPayload.TYPE, LogicEditPayload.STREAM_CODEC,
                (payload, context) -> LogicEditPayload.handle(payload, context));
        registrar.playToClient(
                DeviceViewPayload.TYPE, DeviceViewPayload.STREAM_CODEC,
                (payload, context) -> DeviceViewPayload.handle(payload, context));
        registrar.playToServer(
                SchematicSelectionPayload.TYPE, SchematicSelectionPayload.STREAM_CODEC,
                (payload, context) -> SchematicSelectionPayload.handle(payload, context));
        registrar.playToServer(
                DeviceEditPayload.TYPE, DeviceEditPayload.STREAM_CODEC,
                (payload, context) -> DeviceEditPayload.handle(payload, context));
    }

    /** The wire form of an optional slot: a presence flag, then its NBT. */
    static void writeSlot(RegistryFriendlyByteBuf buf, @Nullable Slot slot) {
        // The flag comes first so the reader knows whether an NBT compound follows. A null slot
        // costs a single false byte.
        buf.writeBoolean(slot != null);
        if (slot != null) {
            CompoundTag tag = new CompoundTag();
            slot.save(tag);
            // Slot.save fills a fresh tag, and the whole compound goes on the wire as NBT.
            buf.writeNbt(tag);
        }
    }

    /**
     * Returns null in two cases: the presence flag is false, or the flag is true but readNbt
     * yields no compound. Callers that need a slot drop such entries, and HostSlotPayload keeps
     * them with a null slot.
     */
    static @Nullable Slot readSlot(RegistryFriendlyByteBuf buf) {
        if (!buf.readBoolean()) return null;
        CompoundTag tag = buf.readNbt();
        return tag == null ? null : Slot.load(tag);
    }

    /** A carrier identity on the wire: one kind tag, then the UUID. */
    static void writeCarrier(RegistryFriendlyByteBuf buf, CarrierId carrier) {
        // The kind's ordinal is written as a single byte, so reordering or inserting CarrierKind
        // constants changes what an already-sent byte means on the other side.
        buf.writeByte(carrier.kind().ordinal());
        buf.writeUUID(carrier.uuid());
    }

    static CarrierId readCarrier(RegistryFriendlyByteBuf buf) {
        // readByte is signed, so a value from -128 to 127 comes back. An ordinal outside the known
        // kinds is read as CONTRAPTION instead of failing the packet. The UUID is still read
        // afterwards either way, which keeps the buffer aligned.
        int ordinal = buf.readByte();
        CarrierKind[] kinds = CarrierKind.values();
        CarrierKind kind = (ordinal >= 0 && ordinal < kinds.length)
                ? kinds[ordinal] : CarrierKind.CONTRAPTION;
        return new CarrierId(kind, buf.readUUID());
    }

    /**
     * The wire form is a presence flag followed by eleven doubles, 88 bytes, in this order:
     * position x, y, z; orientation x, y, z, w; pivot x, y, z; scale. readPose reads them back in
     * the same order.
     */
    static void writePose(RegistryFriendlyByteBuf buf, @Nullable CarrierPose pose) {
        buf.writeBoolean(pose != null);
        if (pose == null) return;
        buf.writeDouble(pose.position().x());
        buf.writeDouble(pose.position().y());
        buf.writeDouble(pose.position().z());
        buf.writeDouble(pose.orientation().x);
        buf.writeDouble(pose.orientation().y);
        buf.writeDouble(pose.orientation().z);
        buf.writeDouble(pose.orientation().w);
        buf.writeDouble(pose.pivot().x());
        buf.writeDouble(pose.pivot().y());
        buf.writeDouble(pose.pivot().z());
        buf.writeDouble(pose.scale());
    }

    /*
     * Non-finite values, a zero scale or a rotation too short to normalize
     * yield no pose at all.
     */
    static @Nullable CarrierPose readPose(RegistryFriendlyByteBuf buf) {
        // All eleven doubles are read before anything is checked, so a rejected pose still leaves
        // the buffer positioned at whatever field follows it.
        if (!buf.readBoolean()) return null;
        Vector3d position = new Vector3d(
                buf.readDouble(), buf.readDouble(), buf.readDouble());
        // The Quaterniond constructor takes x, y, z, w, the same order writePose used.
        Quaterniond orientation = new Quaterniond(
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vector3d pivot = new Vector3d(
                buf.readDouble(), buf.readDouble(), buf.readDouble());
        double scale = buf.readDouble();
        // With an orientation of (0, 0, 0, 1e-5), lengthSquared is 1e-10, below 1e-9, so the pose
        // is discarded. With (0, 0, 0, 2) it is 4, and the pose survives.
        if (!position.isFinite() || !orientation.isFinite()
                || !pivot.isFinite() || !Double.isFinite(scale)
                || scale == 0.0 || orientation.lengthSquared() < 1.0e-9) {
            return null;
        }
        // normalize scales the quaternion to unit length in place. An orientation of (0, 0, 0, 2)
        // becomes (0, 0, 0, 1), so the client always receives a unit rotation.
        return new CarrierPose(position, orientation.normalize(), pivot, scale);
    }

    /** A full snapshot of a dimension's host entries. */
    public record HostSnapshotPayload(
            ResourceKey<Level> dimension,
            List<HostEntry> entries
    ) implements CustomPacketPayload {

        public static final Type<HostSnapshotPayload> TYPE =
                new Type<>(RedstoneCircuit.id("host_snapshot"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HostSnapshotPayload> STREAM_CODEC =
                StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The form is the dimension id, a VarInt count, then for each entry its block position
         * followed by its optional slot.
         */
        private static void encode(RegistryFriendlyByteBuf buf, HostSnapshotPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeVarInt(payload.entries().size());
            for (HostEntry entry : payload.entries()) {
                buf.writeBlockPos(entry.pos());
                writeSlot(buf, entry.slot());
            }
        }

        /**
         * The dimension comes back from its resource location as a key in the dimension registry.
         * The list is pre-sized from the count that was read.
         */
        private static HostSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            int count = buf.readVarInt();
            List<HostEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                BlockPos pos = buf.readBlockPos();
                Slot slot = readSlot(buf);
                // An entry whose slot failed to load, or was sent as absent, is left out. The
                // decoded snapshot can therefore hold fewer entries than the count that was
                // written.
                if (slot != null) entries.add(new HostEntry(pos, slot));
            }
            return new HostSnapshotPayload(dimension, entries);
        }

        /**
         * The whole list replaces the client's view of that dimension through
         * ClientHostCache.applySnapshot on the main thread.
         */
        private static void handle(HostSnapshotPayload payload, IPayloadContext context) {
            context.enqueueWork(() ->
                    ClientHostCache.applySnapshot(payload.dimension(), payload.entries()));
        }
    }

    /** Host entries that changed; an entry may come without a slot. */
    public record HostSlotPayload(
            ResourceKey<Level> dimension,
            List<HostEntry> entries
    ) implements CustomPacketPayload {

        public static final Type<HostSlotPayload> TYPE = new Type<>(
                RedstoneCircuit.id("host_slot"));

        public static final StreamCodec<RegistryFriendlyByteBuf, HostSlotPayload> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The wire form is the same as the snapshot's: dimension, count, then position and
         * optional slot per entry.
         */
        private static void encode(RegistryFriendlyByteBuf buf, HostSlotPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeVarInt(payload.entries().size());
            for (HostEntry entry : payload.entries()) {
                buf.writeBlockPos(entry.pos());
                writeSlot(buf, entry.slot());
            }
        }

        private static HostSlotPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            int count = buf.readVarInt();
            List<HostEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                BlockPos pos = buf.readBlockPos();
                // Unlike the snapshot decoder, this one keeps an entry even when readSlot returns
                // null. ClientHostCache.applyChanges receives that position with a null slot.
                entries.add(new HostEntry(pos, readSlot(buf)));
            }
            return new HostSlotPayload(dimension, entries);
        }

        /**
         * The entries are applied as changes through ClientHostCache.applyChanges, not as a full
         * replacement.
         */
        private static void handle(HostSlotPayload payload, IPayloadContext context) {
            context.enqueueWork(() ->
                    ClientHostCache.applyChanges(payload.dimension(), payload.entries()));
        }
    }

    /** The members of each sync channel of a dimension, placed and carried. */
    public record SyncGroupPayload(
            ResourceKey<Level> dimension,
            List<SyncGroup> groups
    ) implements CustomPacketPayload {

        /**
         * A group holds its channel number, the block positions of its placed members, and the
         * members riding on carriers.
         */
        public record SyncGroup(
                int channel, List<BlockPos> members, List<CarriedMember> carried) {}

        /** A member riding on a carrier, at its local position there. */
        public record CarriedMember(CarrierId carrier, BlockPos local) {}

        /**
         * This is set from the client side through installCarriedSink and read inside handle on
         * the main thread. Being volatile, a newly installed sink is visible to the thread that
         * runs the handler. It stays null until something installs one.
         */
        private static volatile CarriedSink carriedSink;

        /** Client-installed receiver of the carried members, grouped by channel. */
        @FunctionalInterface
        public interface CarriedSink {
            void accept(
                    ResourceKey<Level> dimension,
                    Map<Integer, List<CarriedMember>> byChannel);
        }

        /**
         * Passing null uninstalls the sink. Carried members that arrive after that are then
         * dropped in handle.
         */
        public static void installCarriedSink(@Nullable CarriedSink sink) {
            carriedSink = sink;
        }

        public static final Type<SyncGroupPayload> TYPE = new Type<>(
                RedstoneCircuit.id("sync_group"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SyncGroupPayload> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Member positions travel as BlockPos.asLong packed longs, and decode rebuilds them with
         * BlockPos.of. Each carried member is its carrier identity followed by its packed local
         * position.
         */
        private static void encode(RegistryFriendlyByteBuf buf, SyncGroupPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeVarInt(payload.groups().size());
            for (SyncGroup group : payload.groups()) {
                buf.writeVarInt(group.channel());
                buf.writeVarInt(group.members().size());
                for (BlockPos member : group.members()) buf.writeLong(member.asLong());
                buf.writeVarInt(group.carried().size());
                for (CarriedMember wrapped : group.carried()) {
                    writeCarrier(buf, wrapped.carrier());
                    buf.writeLong(wrapped.local().asLong());
                }
            }
        }

        /**
         * A group's member list and carried list are read in full before its channel is checked,
         * so the reader stays in step for the group that follows.
         */
        private static SyncGroupPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            int groupCount = buf.readVarInt();
            List<SyncGroup> groups = new ArrayList<>(groupCount);
            for (int i = 0; i < groupCount; i++) {
                int channel = buf.readVarInt();
                int memberCount = buf.readVarInt();
                List<BlockPos> members = new ArrayList<>(memberCount);
                for (int j = 0; j < memberCount; j++) members.add(BlockPos.of(buf.readLong()));
                int carriedCount = buf.readVarInt();
                List<CarriedMember> carried = new ArrayList<>(carriedCount);
                for (int j = 0; j < carriedCount; j++) {
                    CarrierId carrier = readCarrier(buf);
                    carried.add(new CarriedMember(carrier, BlockPos.of(buf.readLong())));
                }
                // Only groups with a positive channel are kept. A group sent with channel 0 or a
                // negative channel is read and then discarded.
                if (channel > 0) groups.add(new SyncGroup(channel, members, carried));
            }
            return new SyncGroupPayload(dimension, groups);
        }

        /**
         * Placed members go to SyncGroupView.apply keyed by channel. Carried members go to the
         * installed sink, but only for channels that have any.
         */
        private static void handle(SyncGroupPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                Map<Integer, Collection<BlockPos>> groups = new HashMap<>();
                Map<Integer, List<CarriedMember>> carried = new HashMap<>();
                for (SyncGroup group : payload.groups()) {
                    // HashMap.put overwrites, so if two groups share a channel, the one later in
                    // the payload wins.
                    groups.put(group.channel(), group.members());
                    if (!group.carried().isEmpty()) {
                        carried.put(group.channel(), group.carried());
                    }
                }
                SyncGroupView.apply(payload.dimension(), groups);
                // The field is read once into a local, so the null check and the call see the same
                // sink even if another thread reinstalls it in between.
                CarriedSink sink = carriedSink;
                if (sink != null && !carried.isEmpty()) sink.accept(payload.dimension(), carried);
            });
        }
    }

    /** One carrier: its pose, the hosts it carries and the local positions removed. */
    public record CarrierPayload(
            ResourceKey<Level> dimension,
            CarrierId carrier,
            @Nullable CarrierPose pose,
            List<CarrierIndex.CarriedView> hosts,
            List<BlockPos> removed
    ) implements CustomPacketPayload {

        public static final Type<CarrierPayload> TYPE = new Type<>(
                RedstoneCircuit.id("carrier"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CarrierPayload> STREAM_CODEC =
                StreamCodec.of((buf, payload) -> encode(buf, payload), buf -> decode(buf));

        /**
         * This convenience form sends no removed positions. The removed list defaults to an empty
         * immutable list.
         */
        public CarrierPayload(
                ResourceKey<Level> dimension,
                CarrierId carrier,
                @Nullable CarrierPose pose,
                List<CarrierIndex.CarriedView> hosts
        ) {
            this(dimension, carrier, pose, hosts, List.of());
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The form is dimension, carrier, optional pose, a count of hosts, then per host its local
         * position, origin, at position and optional slot, and finally a count of removed local
         * positions.
         */
        private static void encode(RegistryFriendlyByteBuf buf, CarrierPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            writeCarrier(buf, payload.carrier());
            writePose(buf, payload.pose());
            buf.writeVarInt(payload.hosts().size());
            for (CarrierIndex.CarriedView view : payload.hosts()) {
                buf.writeBlockPos(view.localPos());
                buf.writeBlockPos(view.origin());
                buf.writeBlockPos(view.at());
                writeSlot(buf, view.slot());
            }
            buf.writeVarInt(payload.removed().size());
            for (BlockPos local : payload.removed()) buf.writeBlockPos(local);
        }

        /**
         * Each host's three positions are read in the same order encode wrote them: local, origin,
         * then at.
         */
        private static CarrierPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            CarrierId carrier = readCarrier(buf);
            // A pose that fails readPose's checks comes back as null, and the rest of the payload
            // is still decoded.
            CarrierPose pose = readPose(buf);
            int count = buf.readVarInt();
            List<CarrierIndex.CarriedView> hosts = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                BlockPos local = buf.readBlockPos();
                BlockPos origin = buf.readBlockPos();
                BlockPos at = buf.readBlockPos();
                Slot slot = readSlot(buf);
                // Hosts whose slot is absent or unreadable are skipped. The carrier read above is
                // attached to every host that is kept.
                if (slot != null) {
                    hosts.add(new CarrierIndex.CarriedView(carrier, local, origin, at, slot));
                }
            }
            int removedCount = buf.readVarInt();
            List<BlockPos> removed = new ArrayList<>(removedCount);
            for (int i = 0; i < removedCount; i++) removed.add(buf.readBlockPos());
            // List.copyOf gives the record unmodifiable lists. It rejects null elements, and none
            // can be present here because null slots were skipped.
            return new CarrierPayload(dimension, carrier, pose, List.copyOf(hosts),
                    List.copyOf(removed));
        }

        /**
         * The pose, hosts and removed positions go together to ClientHostCache.applyCarrier on the
         * main thread.
         */
        private static void handle(CarrierPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> ClientHostCache.applyCarrier(payload.dimension(),
                    payload.carrier(), payload.pose(), payload.hosts(), payload.removed()));
        }
    }

    /** Every carrier of a dimension at once. */
    public record CarrierSnapshotPayload(
            ResourceKey<Level> dimension,
            List<CarrierPayload> carriers
    ) implements CustomPacketPayload {

        public static final Type<CarrierSnapshotPayload> TYPE = new Type<>(
                RedstoneCircuit.id("carrier_snapshot"));

        public static final StreamCodec<RegistryFriendlyByteBuf, CarrierSnapshotPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Each carrier is written with CarrierPayload's full codec, so every nested entry repeats
         * its own dimension, pose, hosts and removed list.
         */
        private static void encode(RegistryFriendlyByteBuf buf, CarrierSnapshotPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeVarInt(payload.carriers().size());
            for (CarrierPayload carrier : payload.carriers()) {
                CarrierPayload.STREAM_CODEC.encode(buf, carrier);
            }
        }

        private static CarrierSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            int count = buf.readVarInt();
            List<CarrierPayload> carriers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The nested decode runs the full CarrierPayload form, which keeps this reader
                // aligned with what encode wrote.
                CarrierPayload nested = CarrierPayload.STREAM_CODEC.decode(buf);
                // Each carrier is rebuilt with the outer dimension and the four-argument
                // constructor. The nested dimension and the nested removed list are read but not
                // kept in the snapshot.
                carriers.add(new CarrierPayload(
                        dimension, nested.carrier(), nested.pose(), nested.hosts()));
            }
            return new CarrierSnapshotPayload(dimension, List.copyOf(carriers));
        }

        /**
         * All carriers are flattened into one host list and one pose map, then handed to
         * ClientHostCache.applyCarrierSnapshot in a single call.
         */
        private static void handle(CarrierSnapshotPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                List<CarrierIndex.CarriedView> hosts = new ArrayList<>();
                Map<CarrierId, CarrierPose> poses = new HashMap<>();
                for (CarrierPayload carrier : payload.carriers()) {
                    // A carrier with a null pose adds no map entry, but its hosts are still added.
                    // If a carrier id appears twice, the later pose replaces the earlier one.
                    if (carrier.pose() != null) poses.put(carrier.carrier(), carrier.pose());
                    hosts.addAll(carrier.hosts());
                }
                ClientHostCache.applyCarrierSnapshot(payload.dimension(), hosts, poses);
            });
        }
    }

    /** The wrench's current selection, for the client. */
    public record WrenchSelectionPayload(
            boolean hasSelection,
            BlockPos pos,
            boolean liveHost,
            @Nullable CarrierId carried,
            @Nullable BlockPos carriedLocal
    ) implements CustomPacketPayload {

        public static final Type<WrenchSelectionPayload> TYPE = new Type<>(
                RedstoneCircuit.id("wrench_selection"));

        public static final StreamCodec<RegistryFriendlyByteBuf, WrenchSelectionPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        /**
         * This form has no carried part. carried and carriedLocal are both null.
         */
        public WrenchSelectionPayload(boolean hasSelection, BlockPos pos, boolean liveHost) {
            this(hasSelection, pos, liveHost, null, null);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The position is still sent as BlockPos.ZERO because encode always writes pos. handle
         * turns it into no selection, since hasSelection is false.
         */
        public static WrenchSelectionPayload none() {
            return new WrenchSelectionPayload(
                    false, BlockPos.ZERO, false, null, null);
        }

        /**
         * The first three fields are always written. The carried part follows only behind its own
         * flag.
         */
        private static void encode(RegistryFriendlyByteBuf buf, WrenchSelectionPayload payload) {
            buf.writeBoolean(payload.hasSelection());
            buf.writeBlockPos(payload.pos());
            buf.writeBoolean(payload.liveHost());
            // Both carried fields must be non-null for either to be sent. If only one of them is
            // set, neither goes on the wire and the client receives both as null.
            boolean hasCarried = payload.carried() != null && payload.carriedLocal() != null;
            buf.writeBoolean(hasCarried);
            if (hasCarried) {
                writeCarrier(buf, payload.carried());
                buf.writeBlockPos(payload.carriedLocal());
            }
        }

        /**
         * If the carried flag is false, decode stops there and uses the three-field constructor.
         * Otherwise it reads the carrier and then the local position.
         */
        private static WrenchSelectionPayload decode(RegistryFriendlyByteBuf buf) {
            boolean hasSelection = buf.readBoolean();
            BlockPos pos = buf.readBlockPos();
            boolean liveHost = buf.readBoolean();
            boolean hasCarried = buf.readBoolean();
            if (!hasCarried) return new WrenchSelectionPayload(hasSelection, pos, liveHost);
            CarrierId carried = readCarrier(buf);
            return new WrenchSelectionPayload(hasSelection, pos, liveHost, carried,
                    buf.readBlockPos());
        }

        /**
         * The client gets a null position when hasSelection is false, whatever position was sent.
         * The carried fields are passed through unchanged, including nulls.
         */
        private static void handle(WrenchSelectionPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> WrenchClientState.setSelection(
                    payload.hasSelection() ? payload.pos() : null,
                    payload.liveHost(), payload.carried(), payload.carriedLocal()));
        }
    }

    /** A press of one manual entry of the structure controller at pos. */
    public record ManualTriggerPayload(BlockPos pos, int entry) implements CustomPacketPayload {

        public static final Type<ManualTriggerPayload> TYPE =
                new Type<>(RedstoneCircuit.id("manual_trigger"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ManualTriggerPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        /** The highest entry index a press may name. */
        public static final int MAX_ENTRY = 4096;

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, ManualTriggerPayload payload) {
            buf.writeBlockPos(payload.pos());
            // The entry index is a VarInt, and decode bounds it.
            buf.writeVarInt(payload.entry());
        }

        private static ManualTriggerPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            int entry = buf.readVarInt();
            // The accepted range runs from 0 to MAX_ENTRY inclusive. An entry of 4096 decodes,
            // while 4097 or -1 fails the whole packet with a DecoderException.
            if (entry < 0 || entry > MAX_ENTRY) {
                throw new io.netty.handler.codec.DecoderException(
                        "a manual press cannot name entry " + entry);
            }
            return new ManualTriggerPayload(pos, entry);
        }

        /**
         * The press goes to StructureManualTrigger with the player's level, UUID and eye position.
         * Any reach or permission decision is made there, and this handler only reports a refusal.
         */
        private static void handle(ManualTriggerPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // A payload without a server player behind it is ignored.
                if (!(context.player() instanceof ServerPlayer player)) return;
                StructureManualTrigger.Result result = StructureManualTrigger.press(
                        player.serverLevel(), player.getUUID(), player.getEyePosition(),
                        payload.pos(), payload.entry());
                // An accepted press produces no message here. A refused one is logged only when
                // debug logging is on, and its refusal text is always shown to the player.
                if (!result.accepted()) {
                    if (RCConfig.debugLog()) {
                        RCConfig.LOGGER.info("[redstonecircuit] manual press from {} refused: {}",
                                player.getName().getString(), result.refusal());
                    }
                    // The true flag shows the red refusal text in the action bar instead of the
                    // chat.
                    player.displayClientMessage(
                            Component.literal(result.refusal()).withStyle(ChatFormatting.RED),
                            /* actionBar= */ true);
                }
            });
        }
    }

    /** The structure borders of one dimension. */
    public record PreviewSnapshotPayload(
            ResourceKey<Level> dimension,
            List<StructurePreviews.Entry> entries
    ) implements CustomPacketPayload {

        public static final Type<PreviewSnapshotPayload> TYPE =
                new Type<>(RedstoneCircuit.id("preview_snapshot"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PreviewSnapshotPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        /** The most borders one snapshot may carry. */
        public static final int MAX_ENTRIES = 4_096;

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * Each border is written as its controller position, its release and armed flags, its
         * overwrite value as a VarInt, and its region through PreviewRegion's own codec.
         */
        private static void encode(RegistryFriendlyByteBuf buf, PreviewSnapshotPayload payload) {
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeVarInt(payload.entries().size());
            for (StructurePreviews.Entry entry : payload.entries()) {
                buf.writeBlockPos(entry.controller());
                buf.writeBoolean(entry.release());
                buf.writeBoolean(entry.armed());
                buf.writeVarInt(entry.overwrite());
                PreviewRegion.STREAM_CODEC.encode(buf, entry.region());
            }
        }

        private static PreviewSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
            ResourceKey<Level> dimension = ResourceKey.create(
                    Registries.DIMENSION, buf.readResourceLocation());
            int count = buf.readVarInt();
            // The count is checked before the list is allocated, so a count above MAX_ENTRIES, or
            // a negative one, fails the packet instead of sizing an ArrayList from it. A count of
            // 4096 is still accepted.
            if (count < 0 || count > MAX_ENTRIES) {
                throw new io.netty.handler.codec.DecoderException(
                        "a preview snapshot cannot carry " + count + " border(s)");
            }
            List<StructurePreviews.Entry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                BlockPos controller = buf.readBlockPos();
                boolean release = buf.readBoolean();
                boolean armed = buf.readBoolean();
                int overwrite = buf.readVarInt();
                PreviewRegion region = PreviewRegion.STREAM_CODEC.decode(buf);
                // The Entry constructor takes the region third, after release, even though it was
                // read last.
                entries.add(new StructurePreviews.Entry(
                        controller, release, region, armed, overwrite));
            }
            return new PreviewSnapshotPayload(dimension, List.copyOf(entries));
        }

        /**
         * StructurePreviewClient.accept receives the dimension and its borders on the main thread.
         */
        private static void handle(PreviewSnapshotPayload payload, IPayloadContext context) {
            context.enqueueWork(() ->
                    StructurePreviewClient.accept(payload.dimension(), payload.entries()));
        }
    }

    /** One screen action, naming the controller it concerns. */
    public record StructureEditPayload(
            BlockPos pos,
            Verb verb,
            int a,
            int b,
            int c,
            int d,
            int e,
            int f,
            String first,
            String second
    ) implements CustomPacketPayload {

        /**
         * This is the maximum length of first and second. writeUtf and readUtf are both given this
         * limit, so longer text fails to encode or decode.
         */
        public static final int MAX_TEXT = 64;

        /**
         * A verb travels as its ordinal, so the order of these constants is part of the wire form.
         * Each verb uses only the fields its doc names, and the other number fields are sent as 0
         * and the strings as empty.
         */
        public enum Verb {
            /** a: the mode flag. */
            SET_MODE,
            /** a: the tier flag. */
            SET_TIER,
            /** a: the IO mode flag. */
            SET_IO,
            /** first: the new name. */
            SET_NAME,
            /** a,b,c: the region's corner; d,e,f: its size. */
            SET_REGION,
            /** a,b,c: the new preview position. */
            MOVE_PREVIEW,
            /** a,b,c: the new preview size. */
            RESIZE_PREVIEW,
            /** a,b,c: the target position. */
            TARGET,
            CANCEL,
            PRESS,
            /** a: the face; b,c,d: the cell; e: the strength. */
            SET_FACE,
            /** a: the face. */
            CLEAR_FACE,
            /** a: the face; b,c,d: the cell. */
            REMOVE_FACE_CELL,
            /** first: the key; a,b,c: the cell; d: the strength; second: the label. */
            SET_MANUAL,
            /** a: the entry index. */
            REMOVE_MANUAL,
            CLEAR_MANUAL,
            /** a: the entry index. */
            PRESS_MANUAL,
            /** a: the face; b,c,d: the cell; e: the strength. */
            SET_OUTPUT,
            /** a: the face; b,c,d: the cell. */
            REMOVE_OUTPUT,
            TAKE_OUT,
            /** a: the entry index; first: the name; b,c,d: the cell; e: the strength. */
            REPLACE_MANUAL
        }

        public static final Type<StructureEditPayload> TYPE =
                new Type<>(RedstoneCircuit.id("structure_edit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, StructureEditPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * This builds a verb that carries no arguments, such as CANCEL, PRESS, CLEAR_MANUAL or
         * TAKE_OUT.
         */
        public static StructureEditPayload of(BlockPos pos, Verb verb) {
            return new StructureEditPayload(pos, verb, 0, 0, 0, 0, 0, 0, "", "");
        }

        /**
         * true becomes 1 and false becomes 0. apply tests a against zero, so any nonzero a counts
         * as true.
         */
        public static StructureEditPayload flag(BlockPos pos, Verb verb, boolean value) {
            return new StructureEditPayload(pos, verb, value ? 1 : 0, 0, 0, 0, 0, 0, "", "");
        }

        /**
         * This fills a, b and c, which suits MOVE_PREVIEW, RESIZE_PREVIEW and TARGET.
         */
        public static StructureEditPayload numbers(BlockPos pos, Verb verb, int a, int b, int c) {
            return new StructureEditPayload(pos, verb, a, b, c, 0, 0, 0, "", "");
        }

        /**
         * The corner goes into a, b, c and the size into d, e, f. For a region at (10, 64, -5) of
         * size (3, 4, 5), the fields are 10, 64, -5, 3, 4, 5.
         */
        public static StructureEditPayload region(
                BlockPos pos, BlockPos min,
                net.minecraft.core.Vec3i size
        ) {
            return new StructureEditPayload(pos, Verb.SET_REGION,
                    min.getX(), min.getY(), min.getZ(),
                    size.getX(), size.getY(), size.getZ(), "", "");
        }

        public static StructureEditPayload text(BlockPos pos, Verb verb, String text) {
            return new StructureEditPayload(pos, verb, 0, 0, 0, 0, 0, 0, text, "");
        }

        /**
         * The face is sent as its Direction ordinal in a, and faceOf turns it back on the server.
         * The cell takes b, c, d and the strength takes e.
         */
        public static StructureEditPayload face(
                BlockPos pos, net.minecraft.core.Direction face,
                BlockPos cell, int strength
        ) {
            return new StructureEditPayload(pos, Verb.SET_FACE, face.ordinal(),
                    cell.getX(), cell.getY(), cell.getZ(), strength, 0, "", "");
        }

        public static StructureEditPayload clearFace(
                BlockPos pos, net.minecraft.core.Direction face
        ) {
            return new StructureEditPayload(pos, Verb.CLEAR_FACE, face.ordinal(),
                    0, 0, 0, 0, 0, "", "");
        }

        public static StructureEditPayload removeFaceCell(
                BlockPos pos, net.minecraft.core.Direction face, BlockPos cell
        ) {
            return new StructureEditPayload(pos, Verb.REMOVE_FACE_CELL, face.ordinal(),
                    cell.getX(), cell.getY(), cell.getZ(), 0, 0, "", "");
        }

        public static StructureEditPayload output(
                BlockPos pos, net.minecraft.core.Direction face,
                BlockPos cell, int strength
        ) {
            return new StructureEditPayload(pos, Verb.SET_OUTPUT, face.ordinal(),
                    cell.getX(), cell.getY(), cell.getZ(), strength, 0, "", "");
        }

        public static StructureEditPayload removeOutput(
                BlockPos pos, net.minecraft.core.Direction face, BlockPos cell
        ) {
            return new StructureEditPayload(pos, Verb.REMOVE_OUTPUT, face.ordinal(),
                    cell.getX(), cell.getY(), cell.getZ(), 0, 0, "", "");
        }

        /**
         * The cell takes a, b, c and the strength takes d, while the key and the label travel in
         * first and second, as SET_MANUAL's doc lays out.
         */
        public static StructureEditPayload manual(
                BlockPos pos, String key, BlockPos cell,
                int strength, String label
        ) {
            return new StructureEditPayload(pos, Verb.SET_MANUAL,
                    cell.getX(), cell.getY(), cell.getZ(), strength, 0, 0, key, label);
        }

        /**
         * The index takes a, the cell takes b, c, d, the strength takes e and the key takes first.
         * second stays empty.
         */
        public static StructureEditPayload manualReplace(
                BlockPos pos, int index, String key, BlockPos cell, int strength
        ) {
            return new StructureEditPayload(pos, Verb.REPLACE_MANUAL, index,
                    cell.getX(), cell.getY(), cell.getZ(), strength, 0, key, "");
        }

        /**
         * This serves verbs that need only an entry index, such as REMOVE_MANUAL and PRESS_MANUAL.
         */
        public static StructureEditPayload entry(BlockPos pos, Verb verb, int index) {
            return new StructureEditPayload(pos, verb, index, 0, 0, 0, 0, 0, "", "");
        }

        /**
         * All six numbers and both strings are written for every verb, whatever that verb uses, so
         * the wire form is the same for each verb.
         */
        private static void encode(RegistryFriendlyByteBuf buf, StructureEditPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeVarInt(payload.verb().ordinal());
            buf.writeVarInt(payload.a());
            buf.writeVarInt(payload.b());
            buf.writeVarInt(payload.c());
            buf.writeVarInt(payload.d());
            buf.writeVarInt(payload.e());
            buf.writeVarInt(payload.f());
            // A string longer than MAX_TEXT makes writeUtf throw on the sending side.
            buf.writeUtf(payload.first(), MAX_TEXT);
            buf.writeUtf(payload.second(), MAX_TEXT);
        }

        private static StructureEditPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            int ordinal = buf.readVarInt();
            Verb[] verbs = Verb.values();
            // An unknown verb ordinal fails the packet before any other field is read.
            if (ordinal < 0 || ordinal >= verbs.length) {
                throw new io.netty.handler.codec.DecoderException(
                        "there is no structure edit verb " + ordinal);
            }
            // The arguments to the constructor are evaluated left to right, so the six VarInts and
            // two strings are read in the order encode wrote them.
            return new StructureEditPayload(pos, verbs[ordinal],
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readUtf(MAX_TEXT), buf.readUtf(MAX_TEXT));
        }

        /**
         * The edit is dropped without any message if the sender is not a server player, if the
         * named position is not loaded, or if the player is out of reach or may not interact
         * there. Only the result of apply is ever reported to the player.
         */
        private static void handle(StructureEditPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)) return;
                ServerLevel level = player.serverLevel();
                // An unloaded position ends the edit before the drawn position is worked out or
                // any controller is touched.
                if (!level.isLoaded(payload.pos())) return;
                // Reach is measured to where the controller is drawn, as the device edits do.
                BlockPos drawn = ProductFrame.carriedAt(level, payload.pos()).worldPosOf(payload.pos());
                // The limit is a squared distance, so it allows 8 blocks. An eye exactly 8 blocks
                // from the centre gives 64 and passes, while 8.1 blocks gives 65.61 and is
                // refused. mayInteract is checked at the same drawn position.
                if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(drawn)) > 64.0
                        || !level.mayInteract(player, drawn)) {
                    return;
                }
                // A result that is not ok puts its message on the action bar in red. A result that
                // is ok shows nothing to the player.
                StructureEdits.Result result = apply(level, player, payload);
                if (!result.ok()) {
                    player.displayClientMessage(
                            Component.literal(result.message()).withStyle(ChatFormatting.RED),
                            /* actionBar= */ true);
                }
                // Logged only when debug logging is on.
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] structure edit {} from "
                                    + "{}{}: {}",
                            payload.verb(), player.getName().getString(),
                            result.ok() ? " done" : " refused", result.message());
                }
            });
        }

        /** Applies one edit to the controller at the edit's position. */
        static StructureEdits.Result apply(
                ServerLevel level, ServerPlayer player, StructureEditPayload edit
        ) {
            BlockPos pos = edit.pos();
            // This is a switch expression over the enum with no default branch, so adding a Verb
            // constant will not compile until it has a case here.
            return switch (edit.verb()) {
                case SET_MODE -> StructureEdits.setMode(level, pos, edit.a() != 0);
                case SET_TIER -> StructureEdits.setTier(level, pos, edit.a() != 0, player);
                case SET_IO -> StructureEdits.setIoMode(level, pos, edit.a() != 0);
                case SET_NAME -> StructureEdits.setName(level, pos, edit.first());
                // RegionEditor.absolute takes the corner from a, b, c and the size from d, e, f,
                // the same layout the region factory writes.
                case SET_REGION -> StructureEdits.setRegion(level, pos, RegionEditor.absolute(
                        new net.minecraft.core.Vec3i(edit.a(), edit.b(), edit.c()),
                        new net.minecraft.core.Vec3i(edit.d(), edit.e(), edit.f())));
                case MOVE_PREVIEW -> StructureEdits.movePreview(level, pos,
                        new BlockPos(edit.a(), edit.b(), edit.c()));
                case RESIZE_PREVIEW -> StructureEdits.resizePreview(level, pos,
                        new net.minecraft.core.Vec3i(edit.a(), edit.b(), edit.c()));
                case TARGET -> StructureEdits.target(level, pos,
                        new BlockPos(edit.a(), edit.b(), edit.c()));
                case CANCEL -> StructureEdits.cancel(level, pos);
                case PRESS -> StructureEdits.press(level, player, pos);
                // SET_FACE and REMOVE_FACE_CELL decode the face from a and the cell from b, c, d.
                case SET_FACE -> StructureEdits.setFaceEntry(level, pos, faceOf(edit.a()),
                        new BlockPos(edit.b(), edit.c(), edit.d()), edit.e());
                case CLEAR_FACE -> StructureEdits.clearFace(level, pos, faceOf(edit.a()));
                case REMOVE_FACE_CELL -> StructureEdits.clearFaceEntry(level, pos, faceOf(edit.a()),
                        new BlockPos(edit.b(), edit.c(), edit.d()));
                case SET_MANUAL -> StructureEdits.setManualEntry(level, pos, edit.first(),
                        new BlockPos(edit.a(), edit.b(), edit.c()), edit.d(), edit.second());
                case REMOVE_MANUAL -> StructureEdits.clearManualEntry(level, pos, edit.a());
                case CLEAR_MANUAL -> StructureEdits.clearManual(level, pos);
                case PRESS_MANUAL -> StructureEdits.pressManual(level, player, pos, edit.a());
                case REPLACE_MANUAL -> StructureEdits.replaceManualEntry(level, pos,
                        edit.a(), edit.first(),
                        new BlockPos(edit.b(), edit.c(), edit.d()), edit.e());
                // SET_OUTPUT and REMOVE_OUTPUT read the same fields as the face verbs, but
                // StructureEdits takes the cell before the face here.
                case SET_OUTPUT -> StructureEdits.setOutputEntry(level, pos,
                        new BlockPos(edit.b(), edit.c(), edit.d()), faceOf(edit.a()), edit.e());
                case REMOVE_OUTPUT -> StructureEdits.clearOutputEntry(level, pos,
                        new BlockPos(edit.b(), edit.c(), edit.d()), faceOf(edit.a()));
                case TAKE_OUT -> StructureEdits.takeOut(level, player, pos);
            };
        }

        /** An ordinal out of range names no face. */
        private static net.minecraft.core.Direction faceOf(int ordinal) {
            // The result is null for any ordinal outside Direction.values(), and callers pass it
            // through to StructureEdits unchanged.
            net.minecraft.core.Direction[] faces = net.minecraft.core.Direction.values();
            return ordinal >= 0 && ordinal < faces.length ? faces[ordinal] : null;
        }
    }

    /** Blocks of a live structure view, as indices and block ids. */
    public record StructureLivePayload(
            net.minecraft.core.BlockPos pos,
            int[] indices,
            int[] blockIds,
            boolean restart
    ) implements CustomPacketPayload {

        public static final Type<StructureLivePayload> TYPE =
                new Type<>(RedstoneCircuit.id("structure_live"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureLivePayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, StructureLivePayload payload) {
            buf.writeBlockPos(payload.pos());
            // Only as many pairs are sent as the shorter array holds, capped at
            // MAX_CHANGES_PER_PACKET. With 10 indices and 8 block ids under the cap, 8 pairs go
            // out.
            int count = Math.min(payload.indices().length, payload.blockIds().length);
            count = Math.min(count, StructureLiveView.MAX_CHANGES_PER_PACKET);
            buf.writeVarInt(count);
            // The count and the restart flag come before the pairs, so decode knows how many pairs
            // to read before it reads any.
            buf.writeBoolean(payload.restart());
            for (int i = 0; i < count; i++) {
                buf.writeVarInt(payload.indices()[i]);
                buf.writeVarInt(payload.blockIds()[i]);
            }
        }

        private static StructureLivePayload decode(RegistryFriendlyByteBuf buf) {
            net.minecraft.core.BlockPos pos = buf.readBlockPos();
            // The count read from the wire is clamped to the same cap, so neither array can grow
            // past MAX_CHANGES_PER_PACKET.
            int count = Math.min(buf.readVarInt(), StructureLiveView.MAX_CHANGES_PER_PACKET);
            boolean restart = buf.readBoolean();
            int[] indices = new int[count];
            int[] blocks = new int[count];
            for (int i = 0; i < count; i++) {
                indices[i] = buf.readVarInt();
                blocks[i] = buf.readVarInt();
            }
            return new StructureLivePayload(pos, indices, blocks, restart);
        }

        private static void handle(StructureLivePayload payload, IPayloadContext context) {
            // The index and block-id arrays go to StructureLiveViews.apply together with the
            // restart flag, and arrays of equal length arrive there.
            context.enqueueWork(() -> StructureLiveViews.apply(
                    payload.pos(), payload.indices(), payload.blockIds(), payload.restart()));
        }
    }

    /** Block moves within a live structure view. */
    public record StructureMovePayload(
            net.minecraft.core.BlockPos pos,
            int[] indices,
            int[] states,
            int[] from
    ) implements CustomPacketPayload {

        public static final Type<StructureMovePayload> TYPE =
                new Type<>(RedstoneCircuit.id("structure_moves"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureMovePayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(RegistryFriendlyByteBuf buf, StructureMovePayload payload) {
            buf.writeBlockPos(payload.pos());
            // The count is the smallest of the three array lengths and the cap. For example, with
            // 5 indices, 5 states and 3 sources, 3 moves are sent.
            int count = Math.min(Math.min(payload.indices().length, payload.states().length),
                    Math.min(payload.from().length, StructureLiveView.MAX_MOVES_PER_PACKET));
            buf.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                buf.writeVarInt(payload.indices()[i]);
                buf.writeVarInt(payload.states()[i]);
                // Each move is written as three VarInts in this order: index, state, source.
                buf.writeVarInt(payload.from()[i]);
            }
        }

        private static StructureMovePayload decode(RegistryFriendlyByteBuf buf) {
            net.minecraft.core.BlockPos pos = buf.readBlockPos();
            // The received count is clamped to MAX_MOVES_PER_PACKET before the three arrays are
            // sized.
            int count = Math.min(buf.readVarInt(), StructureLiveView.MAX_MOVES_PER_PACKET);
            int[] indices = new int[count];
            int[] states = new int[count];
            int[] from = new int[count];
            for (int i = 0; i < count; i++) {
                indices[i] = buf.readVarInt();
                states[i] = buf.readVarInt();
                from[i] = buf.readVarInt();
            }
            return new StructureMovePayload(pos, indices, states, from);
        }

        private static void handle(StructureMovePayload payload, IPayloadContext context) {
            // The three arrays are handed to StructureLiveViews.applyMoves on the main thread.
            context.enqueueWork(() -> StructureLiveViews.applyMoves(payload.pos(),
                    payload.indices(), payload.states(), payload.from()));
        }
    }

    /** Opens the structure screen of the controller at pos, with its two paths. */
    public record OpenStructureScreenPayload(
            BlockPos pos,
            String structuresPath,
            String exportPath
    ) implements CustomPacketPayload {

        public static final Type<OpenStructureScreenPayload> TYPE =
                new Type<>(RedstoneCircuit.id("open_structure_screen"));

        /**
         * Each path string is limited to this many characters in both writeUtf and readUtf.
         */
        public static final int MAX_PATH = 260;

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenStructureScreenPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The block position is written first, then the structures path, then the export path, and
         * decode reads them back in this order.
         */
        private static void encode(RegistryFriendlyByteBuf buf, OpenStructureScreenPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeUtf(payload.structuresPath(), MAX_PATH);
            buf.writeUtf(payload.exportPath(), MAX_PATH);
        }

        private static OpenStructureScreenPayload decode(RegistryFriendlyByteBuf buf) {
            return new OpenStructureScreenPayload(
                    buf.readBlockPos(), buf.readUtf(MAX_PATH), buf.readUtf(MAX_PATH));
        }

        private static void handle(OpenStructureScreenPayload payload, IPayloadContext context) {
            // The whole payload is handed to StructureScreens.open on the main thread.
            context.enqueueWork(() -> StructureScreens.open(payload));
        }
    }

    /** The settings and readings of a logic integrator, shown on the client. */
    public record LogicViewPayload(
            BlockPos pos, boolean open,
            int mode, int x, int y, int facing, int[] readings,
            int inputs, int power, int verdict
    ) implements CustomPacketPayload {

        /**
         * This is the number of face readings on the wire. It also bounds facing and sets the
         * six-bit width of inputs.
         */
        public static final int FACES = 6;

        public static final Type<LogicViewPayload> TYPE =
                new Type<>(RedstoneCircuit.id("logic_view"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LogicViewPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * The enums travel as ordinals. The mode, the facing and the answer's verdict all go as
         * ordinals, with the answer's power beside them.
         */
        public static LogicViewPayload of(
                BlockPos pos, boolean open, LogicIntegratorBlock.Readout readout
        ) {
            return new LogicViewPayload(pos, open,
                    readout.mode().ordinal(), readout.x(), readout.y(),
                    readout.facing().ordinal(), readout.readings(),
                    readout.inputs(), readout.answer().power(),
                    readout.answer().verdict().ordinal());
        }

        /**
         * Every number here goes out as a single byte. Only the low eight bits of each value are
         * sent, so decode's range checks are what keep out-of-range values away from the screen.
         */
        private static void encode(RegistryFriendlyByteBuf buf, LogicViewPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeBoolean(payload.open());
            buf.writeByte(payload.mode());
            buf.writeByte(payload.x());
            buf.writeByte(payload.y());
            buf.writeByte(payload.facing());
            // Fixed width, because the client reads six faces whatever was sent.
            for (int face = 0; face < FACES; face++) buf.writeByte(payload.readings()[face]);
            buf.writeByte(payload.inputs());
            buf.writeByte(payload.power());
            buf.writeByte(payload.verdict());
        }

        private static LogicViewPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            boolean open = buf.readBoolean();
            // readByte is signed, so a byte written from 200 reads back as -56, and the checks
            // below reject it.
            int mode = buf.readByte();
            int x = buf.readByte();
            int y = buf.readByte();
            int facing = buf.readByte();
            int[] readings = new int[FACES];
            for (int face = 0; face < FACES; face++) readings[face] = buf.readByte();
            int inputs = buf.readByte();
            int power = buf.readByte();
            int verdict = buf.readByte();
            // Out-of-range values are rejected before the screen shows them.
            if (mode < 0 || mode >= LogicGate.Mode.values().length
                    || facing < 0 || facing >= FACES
                    || !LogicGate.isSettable(x) || !LogicGate.isSettable(y)
                    || inputs < 0 || inputs >= (1 << FACES)
                    || power < 0 || power > 15
                    || verdict < 0 || verdict >= LogicGate.Verdict.values().length) {
                throw new io.netty.handler.codec.DecoderException(
                        "there is no logic integrator reading "
                                + mode + "/" + x + "/" + y + "/" + facing + "/"
                                + inputs + "/" + power + "/" + verdict);
            }
            // Each of the six face readings must also be 0 to 15. A single bad reading fails the
            // whole packet.
            for (int reading : readings) {
                if (reading < 0 || reading > 15) {
                    throw new io.netty.handler.codec.DecoderException(
                            "a face of a logic integrator cannot read " + reading);
                }
            }
            return new LogicViewPayload(pos, open, mode, x, y, facing, readings,
                    inputs, power, verdict);
        }

        private static void handle(LogicViewPayload payload, IPayloadContext context) {
            // The checked payload goes to LogicIntegratorScreens.show on the main thread.
            context.enqueueWork(() -> LogicIntegratorScreens.show(payload));
        }
    }

    /** New settings for a logic integrator, or a request for its view. */
    public record LogicEditPayload(
            BlockPos pos, Verb verb, int mode, int x, int y
    ) implements CustomPacketPayload {

        /**
         * A verb travels as its VarInt ordinal, and decode rejects anything outside these two.
         */
        public enum Verb {
            /** Sets the mode and both inputs. */
            SET,
            /** Asks for the integrator's current view. */
            PROBE
        }

        public static final Type<LogicEditPayload> TYPE =
                new Type<>(RedstoneCircuit.id("logic_edit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LogicEditPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * This builds a SET edit. The mode travels as its ordinal, and x and y are written as
         * single bytes.
         */
        public static LogicEditPayload settings(BlockPos pos, LogicGate.Mode mode, int x, int y) {
            return new LogicEditPayload(pos, Verb.SET, mode.ordinal(), x, y);
        }

        public static LogicEditPayload probe(BlockPos pos) {
            // x and y are sent as -1. That is byte 0xFF, which readByte returns as -1. decode
            // checks mode and inputs only for SET, so a probe with these values still decodes.
            return new LogicEditPayload(pos, Verb.PROBE, 0, -1, -1);
        }

        private static void encode(RegistryFriendlyByteBuf buf, LogicEditPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeVarInt(payload.verb().ordinal());
            buf.writeByte(payload.mode());
            buf.writeByte(payload.x());
            buf.writeByte(payload.y());
        }

        private static LogicEditPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            int ordinal = buf.readVarInt();
            Verb[] verbs = Verb.values();
            if (ordinal < 0 || ordinal >= verbs.length) {
                throw new io.netty.handler.codec.DecoderException(
                        "there is no logic integrator verb " + ordinal);
            }
            int mode = buf.readByte();
            int x = buf.readByte();
            int y = buf.readByte();
            // Only SET is checked against the gate's mode count and LogicGate.isSettable. A
            // PROBE's mode, x and y are passed through as they were read.
            if (verbs[ordinal] == Verb.SET) {
                if (mode < 0 || mode >= LogicGate.Mode.values().length
                        || !LogicGate.isSettable(x) || !LogicGate.isSettable(y)) {
                    throw new io.netty.handler.codec.DecoderException(
                            "a logic integrator cannot be set to "
                                    + mode + "/" + x + "/" + y);
                }
            }
            return new LogicEditPayload(pos, verbs[ordinal], mode, x, y);
        }

        private static void handle(LogicEditPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // A payload without a server player behind it is ignored. Otherwise
                // LogicIntegratorBlock.applyEdit takes it as it is, whether it is a SET or a
                // PROBE.
                if (context.player() instanceof ServerPlayer player) {
                    LogicIntegratorBlock.applyEdit(player, payload);
                }
            });
        }
    }

    /** The settings, power and reading of a device, shown on the client. */
    public record DeviceViewPayload(
            BlockPos pos, boolean open,
            int kind, int a, int b, int c, int d,
            int power, int reading
    ) implements CustomPacketPayload {

        public static final Type<DeviceViewPayload> TYPE =
                new Type<>(RedstoneCircuit.id("device_view"));

        /** A one-setting device (the transformer) sends its setting in {@code a}. */
        public int setting() {
            return a;
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, DeviceViewPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /**
         * kind and power go as single bytes, and the four settings and the reading go as VarInts.
         */
        private static void encode(RegistryFriendlyByteBuf buf, DeviceViewPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeBoolean(payload.open());
            buf.writeByte(payload.kind());
            buf.writeVarInt(payload.a());
            buf.writeVarInt(payload.b());
            buf.writeVarInt(payload.c());
            buf.writeVarInt(payload.d());
            buf.writeByte(payload.power());
            buf.writeVarInt(payload.reading());
        }

        /**
         * Both single-byte fields come back signed through readByte, so the lower bounds of 0
         * below also reject high bytes.
         */
        private static DeviceViewPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            boolean open = buf.readBoolean();
            int kind = buf.readByte();
            int a = buf.readVarInt(), b = buf.readVarInt();
            int c = buf.readVarInt(), d = buf.readVarInt();
            int power = buf.readByte();
            int reading = buf.readVarInt();
            // The kind must name a DeviceKind. The four settings and power share the 0 to
            // MAX_SETTING range, and reading has its own upper bound of MAX_READING.
            if (DeviceKind.byOrdinal(kind) == null
                    || a < 0 || a > DeviceKind.MAX_SETTING
                    || b < 0 || b > DeviceKind.MAX_SETTING
                    || c < 0 || c > DeviceKind.MAX_SETTING
                    || d < 0 || d > DeviceKind.MAX_SETTING
                    || power < 0 || power > DeviceKind.MAX_SETTING
                    || reading < 0 || reading > DeviceKind.MAX_READING) {
                throw new io.netty.handler.codec.DecoderException(
                        "there is no device reading "
                                + kind + "/" + a + "/" + b + "/" + c + "/" + d
                                + "/" + power + "/" + reading);
            }
            return new DeviceViewPayload(pos, open, kind, a, b, c, d, power, reading);
        }

        private static void handle(DeviceViewPayload payload, IPayloadContext context) {
            // The checked payload goes to DeviceScreens.show on the main thread.
            context.enqueueWork(() -> DeviceScreens.show(payload));
        }
    }

    /** New settings for a device, or a request for its view. */
    public record DeviceEditPayload(
            BlockPos pos, Verb verb,
            int kind, int a, int b, int c, int d
    ) implements CustomPacketPayload {

        /**
         * The verb travels as its VarInt ordinal, which decode bounds before reading the rest.
         */
        public enum Verb {
            /** Sets the four settings. */
            SET,
            /** Asks for the device's current view. */
            PROBE
        }

        public static final Type<DeviceEditPayload> TYPE =
                new Type<>(RedstoneCircuit.id("device_edit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, DeviceEditPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload), buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        public static DeviceEditPayload settings(
                BlockPos pos, DeviceKind kind, int a, int b, int c, int d
        ) {
            // The kind travels as its ordinal in a single byte.
            return new DeviceEditPayload(pos, Verb.SET, kind.ordinal(), a, b, c, d);
        }

        public static DeviceEditPayload probe(BlockPos pos, DeviceKind kind) {
            // A probe still names a kind, and its four settings are sent as 0, which passes
            // decode's range checks.
            return new DeviceEditPayload(pos, Verb.PROBE, kind.ordinal(), 0, 0, 0, 0);
        }

        private static void encode(RegistryFriendlyByteBuf buf, DeviceEditPayload payload) {
            buf.writeBlockPos(payload.pos());
            buf.writeVarInt(payload.verb().ordinal());
            buf.writeByte(payload.kind());
            buf.writeVarInt(payload.a());
            buf.writeVarInt(payload.b());
            buf.writeVarInt(payload.c());
            buf.writeVarInt(payload.d());
        }

        private static DeviceEditPayload decode(RegistryFriendlyByteBuf buf) {
            BlockPos pos = buf.readBlockPos();
            int ordinal = buf.readVarInt();
            Verb[] verbs = Verb.values();
            if (ordinal < 0 || ordinal >= verbs.length) {
                throw new io.netty.handler.codec.DecoderException(
                        "there is no device verb " + ordinal);
            }
            int kind = buf.readByte();
            int a = buf.readVarInt(), b = buf.readVarInt();
            int c = buf.readVarInt(), d = buf.readVarInt();
            // Unlike LogicEditPayload, the kind and the four settings are checked for both verbs,
            // so a PROBE must also carry a known kind and in-range settings.
            if (DeviceKind.byOrdinal(kind) == null
                    || a < 0 || a > DeviceKind.MAX_SETTING
                    || b < 0 || b > DeviceKind.MAX_SETTING
                    || c < 0 || c > DeviceKind.MAX_SETTING
                    || d < 0 || d > DeviceKind.MAX_SETTING) {
                throw new io.netty.handler.codec.DecoderException(
                        "a device cannot be set to "
                                + kind + "/" + a + "/" + b + "/" + c + "/" + d);
            }
            return new DeviceEditPayload(pos, verbs[ordinal], kind, a, b, c, d);
        }

        private static void handle(DeviceEditPayload payload, IPayloadContext context) {
            context.enqueueWork(() -> {
                // Both a server player and a server level are needed. The position is not
                // reach-checked here, and the block or host edit methods called below are given
                // the player.
                if (!(context.player() instanceof ServerPlayer player)
                        || !(player.level() instanceof ServerLevel level)) {
                    return;
                }
                // A plate handles its own edits; other devices go by kind.
                BlockState state = level.getBlockState(payload.pos());
                // The block at the position decides first. A plate takes the payload whatever kind
                // it names, and only a block that is not a plate is routed by kind.
                if (state.getBlock() instanceof RcPlateBlock plate) {
                    plate.applyEdit(player, payload);
                    return;
                }
                // byOrdinal can return null. The case null label stops the switch from throwing on
                // it, and a null or unlisted kind does nothing.
                switch (DeviceKind.byOrdinal(payload.kind())) {
                    case CONTROLLER -> ControllerBlock.applyHostEdit(player, payload);
                    case TRANSFORMER -> TransformerBlock.applyHostEdit(player, payload);
                    case CLOCK -> ClockBlock.applyHostEdit(player, payload);
                    case EXTENDER -> ExtenderBlock.applyHostEdit(player, payload);
                    case null, default -> { }
                }
            });
        }
    }

    /** A blueprint selection, remembered for the player's upload once checked. */
    public record SchematicSelectionPayload(
            String schematic,
            ResourceKey<Level> dimension,
            BlockPos first,
            BlockPos second
    ) implements CustomPacketPayload {

        public static final Type<SchematicSelectionPayload> TYPE =
                new Type<>(RedstoneCircuit.id("schematic_selection"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SchematicSelectionPayload>
                STREAM_CODEC = StreamCodec.of(
                        (buf, payload) -> encode(buf, payload),
                        buf -> decode(buf));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        private static void encode(
                RegistryFriendlyByteBuf buf, SchematicSelectionPayload payload
        ) {
            // The name is limited to BlueprintExport.MAX_NAME_LENGTH characters on both sides, and
            // the dimension and the two corners follow it.
            buf.writeUtf(payload.schematic(), BlueprintExport.MAX_NAME_LENGTH);
            buf.writeResourceLocation(payload.dimension().location());
            buf.writeBlockPos(payload.first());
            buf.writeBlockPos(payload.second());
        }

        private static SchematicSelectionPayload decode(RegistryFriendlyByteBuf buf) {
            String schematic = buf.readUtf(BlueprintExport.MAX_NAME_LENGTH);
            ResourceLocation dimension = buf.readResourceLocation();
            BlockPos first = buf.readBlockPos();
            BlockPos second = buf.readBlockPos();
            // The name is checked only after every field is read. A name that
            // isBlueprintExport.isPlainNbtName rejects fails the whole packet.
            if (!BlueprintExport.isPlainNbtName(schematic)) {
                throw new io.netty.handler.codec.DecoderException(
                        "a blueprint selection cannot name " + schematic);
            }
            return new SchematicSelectionPayload(schematic,
                    ResourceKey.create(Registries.DIMENSION, dimension), first, second);
        }

        private static void handle(
                SchematicSelectionPayload payload, IPayloadContext context
        ) {
            context.enqueueWork(() -> {
                if (!(context.player() instanceof ServerPlayer player)
                        || !(player.level() instanceof ServerLevel level)) {
                    return;
                }
                // The request is dropped without any message if the named dimension is not the
                // player's current one, or if BlueprintExport.limits returns a present value for
                // the two corners.
                if (!level.dimension().equals(payload.dimension())
                        || BlueprintExport.limits(
                                player, payload.first(), payload.second()).isPresent()) {
                    return;
                }
                // The selection is stored under the player's UUID, using the level's own dimension
                // key, which the check above made equal to the one sent.
                BlueprintUploadRequests.remember(
                        player.getUUID(), payload.schematic(), level.dimension(),
                        payload.first(), payload.second());
            });
        }
    }
}
