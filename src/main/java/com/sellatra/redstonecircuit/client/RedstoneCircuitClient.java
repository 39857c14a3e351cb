/*
 * Sets up the client side of the mod once, at client initialisation. It first calls the register
 * hooks of the other client classes, then updates ShiftKey at the end of every client tick from
 * the screen's Shift check. It then routes each server payload type to the client store that holds
 * its data: the host cache, wrench state, structure live views, sync-group view or structure
 * preview. Each handler passes the payload's fields straight through, except the carrier snapshot,
 * which is regrouped first. On disconnect, every store those handlers write into, plus the
 * structure screen memory, is cleared.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.logic.ShiftKey;
import com.sellatra.redstonecircuit.network.RCNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_437;

/**
 * Client-only entry point; the Fabric loader calls onInitializeClient once, as the
 * ClientModInitializer contract requires.
 */
@Environment(EnvType.CLIENT)
public class RedstoneCircuitClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        HostRenderPass.register();
        SuperconductingWireColors.register();
        SurfaceWireColors.register();
        SurfaceWireClientSetup.register();
        StructureClientSetup.register();
        StructurePreviewRenderer.register();

        // Track whether Shift is held, once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ShiftKey.set(class_437.method_25442()));
        GoggleTooltipEvents.register();
        StructurePreviewClient.register();
        DeviceScreens.register();
        LogicIntegratorScreens.register();
        StructureScreens.register();

        // Full host snapshots go through applySnapshot and per-slot updates through applyChanges,
        // both keyed by the payload's dimension.
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.HostSnapshotPayload.TYPE,
                (payload, ctx) -> ClientHostCache.applySnapshot(payload.dimension(), payload.entries()));
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.HostSlotPayload.TYPE,
                (payload, ctx) -> ClientHostCache.applyChanges(payload.dimension(), payload.entries()));
        // With no selection, null is passed instead of the payload's position, so a stale position
        // is never read as a live selection.
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.WrenchSelectionPayload.TYPE,
                (payload, ctx) -> WrenchClientState.setSelection(payload.hasSelection() ? payload.pos() : null,
                        payload.liveHost(), payload.carried(), payload.carriedLocal()));
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.CarrierPayload.TYPE,
                (payload, ctx) -> ClientHostCache.applyCarrier(payload.dimension(), payload.carrier(),
                        payload.pose(), payload.hosts(), payload.removed()));
        // One snapshot of everything carried: every carrier's hosts and poses, applied together.
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.CarrierSnapshotPayload.TYPE,
                (payload, ctx) -> {
                    // Every carrier's hosts are flattened into one list, while poses are kept in a
                    // map keyed by carrier id.
                    List<CarrierIndex.CarriedView> hosts = new ArrayList<>();
                    Map<CarrierId, CarrierPose> poses = new HashMap<>();
                    for (RCNetwork.CarrierPayload carrier : payload.carriers()) {
                        // A carrier with a null pose still adds its hosts but no pose entry; if a
                        // carrier id appears twice, the later pose replaces the earlier one.
                        if (carrier.pose() != null) {
                            poses.put(carrier.carrier(), carrier.pose());
                        }
                        hosts.addAll(carrier.hosts());
                    }
                    // The cache gets the whole batch in one call, after the loop has gathered
                    // every carrier.
                    ClientHostCache.applyCarrierSnapshot(payload.dimension(), hosts, poses);
                });
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.StructureLivePayload.TYPE,
                (payload, ctx) -> StructureLiveViews.apply(payload.pos(), payload.indices(), payload.blockIds(), payload.restart()));
        // Live moves go to the structure views, not to the host cache.
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.StructureMovePayload.TYPE,
                (payload, ctx) -> StructureLiveViews.applyMoves(payload.pos(), payload.indices(), payload.states(), payload.from()));
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.SyncGroupPayload.TYPE,
                (payload, ctx) -> SyncGroupView.accept(payload));
        ClientPlayNetworking.registerGlobalReceiver(RCNetwork.PreviewSnapshotPayload.TYPE,
                (payload, ctx) -> StructurePreviewClient.accept(payload.dimension(), payload.entries()));

        // Clearing these stores on disconnect keeps entries from the closed session out of the
        // next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ClientHostCache.clear();
            WrenchClientState.clear();
            StructureLiveViews.clear();
            StructureScreenMemory.clear();
            SyncGroupView.clear();
        });
    }
}
