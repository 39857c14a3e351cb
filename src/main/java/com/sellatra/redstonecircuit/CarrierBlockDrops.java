package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.carrier.CarriedBlockRemoval;
import com.sellatra.redstonecircuit.carrier.CarrierEntryTrace;
import com.sellatra.redstonecircuit.carrier.CarrierStore;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Breaking a block in a server level drops whatever carried host the break destroyed. With debug logging on, every
 * break is also traced: whether a carried host answered for the position and, if the drop path declined it, why.
 */
public final class CarrierBlockDrops {
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Client-side levels are ignored; only a ServerLevel is traced or dropped.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // The trace runs before the drop, so it records the host as it was before
        // dropDestroyedHost acts on it.
        trace(level, event, pos);
        try {
            // Failures are caught so the block break itself still goes ahead.
            CarrierStore.dropDestroyedHost(level, pos);
        } catch (RuntimeException | LinkageError broken) {
            // Reported once per run, so repeated failures do not flood the log.
            if (!warned) {
                warned = true;
                RCConfig.LOGGER.warn("[redstonecircuit] carrying-block drop check failed at {} (reported once): {}",
                        pos.toShortString(), broken.toString());
            }
        }
    }

    private static void trace(ServerLevel level, BlockEvent.BreakEvent event, BlockPos pos) {
        if (!RCConfig.debugLog()) return;
        try {
            // A break with no server player, or with one holding nothing, leaves player and held
            // as null. The trace accepts both.
            ServerPlayer player = event.getPlayer() instanceof ServerPlayer p ? p : null;
            ItemStack held = player == null ? null : player.getMainHandItem();
            // The carried-host lookup only runs while live carriers exist.
            CarriedBlockRemoval.Hit hit = CarrierEntryTrace.hasLiveCarriers(level)
                    ? CarrierStore.hitAt(level, pos) : null;
            // Looked up even when hit is null. A destroyed host can be reported without a live
            // hit.
            CarriedBlockRemoval.Destroyed destroyed = CarrierStore.destroyedHostAt(level, pos);
            if (hit != null) CarrierEntryTrace.noteBreakEvent(hit.carrier(), hit.localPos(), pos);
            if (destroyed != null) {
                CarrierEntryTrace.entry(level, "BREAK_EVENT", player, pos, null, null, held,
                        CarrierEntryTrace.Outcome.MATCH, hit,
                        CarrierEntryTrace.destroyDetail(destroyed) + " (the carrier layer owns this break; the drop below moves it)");
                // Returning here means each break writes exactly one trace entry.
                return;
            }
            CarrierEntryTrace.entry(level, "BREAK_EVENT", player, pos, null, null, held,
                    hit == null ? CarrierEntryTrace.Outcome.MISS : CarrierEntryTrace.Outcome.REFUSED, null,
                    refusalDetail(level, pos, hit));
        } catch (RuntimeException | LinkageError broken) {
            // Unlike drop failures, trace failures are logged every time. They only occur with
            // debug logging on.
            RCConfig.LOGGER.warn("[redstonecircuit] carrier break trace failed at {} (not fatal): {}", pos.toShortString(), broken.toString());
        }
    }

    /** The reason text for a break that was not claimed by the carrier layer. */
    private static String refusalDetail(ServerLevel level, BlockPos pos, CarriedBlockRemoval.Hit hit) {
        if (hit == null) {
            return "MISS: no live carried host answers for this position; a BreakEvent DID arrive here (this line is that receipt) "
                    + CarrierEntryTrace.lookupAt(level, "CarrierStore.hitAt(level, rawPos)", pos);
        }
        // May be null; posText and the null check below both handle it.
        BlockPos now = CarrierStore.currentWorldPos(level, hit);
        // An unreadable world store counts as not holding the position.
        boolean worldHolds;
        try { worldHolds = now != null && InnerRedstoneStore.get(level).slotAt(now) != null; } catch (RuntimeException | LinkageError noStore) { worldHolds = false; }
        return "REFUSED: a live carried host IS at this position - carrier=" + hit.carrier().shortId()
                + " local=" + hit.localPos().toShortString()
                + " world=" + CarrierEntryTrace.posText(now)
                + " via=" + (hit.projected() ? "projection" : "structure-block")
                + " - but the drop path declined it: worldStoreHoldsThisPosition=" + worldHolds
                + " structureView=" + CarrierStore.structureViewState(hit.carrier(), hit.localPos())
                + " (the world's own store wins; and a hit found through the structure's own storage additionally requires the view to say the block is gone)";
    }

    /**
     * Static, so the once-per-run limit is shared by every instance of this listener.
     */
    private static boolean warned;
}
