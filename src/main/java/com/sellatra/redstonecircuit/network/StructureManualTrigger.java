package com.sellatra.redstonecircuit.network;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.structure.ManualTrigger;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A Manual entry made real: the server half of pressing a structure block.
 *
 * <p>The bounds check, the distance recomputed from the player's eye and the configured cooldown
 * are decided here, and a refusal keeps its reason so the key reports <em>why</em> instead of
 * going silent.
 *
 * <p>Pressing an entry carries out an ordinary edge: {@link StructureBlockEntity#pressManual}
 * pushes it into the block's {@link StructureBlockEntity#pulses()}.
 */
@EventBusSubscriber(modid = "redstonecircuit")
public final class StructureManualTrigger {

    /** Per-player tick of the last accepted press, for the cooldown; dropped on logout. */
    private static final Map<UUID, Long> LAST_PRESS = new HashMap<>();

    /**
     * The verdict of one press attempt. A refusal carries the operator-facing reason, so that
     * pushing a key somewhere nothing happens can be explained instead of mistaken for a broken
     * keybind.
     */
    public record Result(boolean accepted, String refusal, int cells) {
        /**
         * A refusal always reports zero cells, so callers can read cells only when accepted is
         * true.
         */
        static Result refused(String reason) {
            return new Result(false, reason, 0);
        }
    }

    /**
     * Press manual entry {@code entry} of the structure block at {@code pos} in {@code level}.
     * The edge is pushed into the server's pocket dimension; without one the press is refused.
     */
    public static Result press(ServerLevel level, UUID playerId, Vec3 playerEye, BlockPos pos, int entry) {
        // The pocket dimension may not exist on this server; that is checked before anything else,
        // so it is the only refusal this method adds.
        ServerLevel pocket = PocketDimension.of(level.getServer());
        if (pocket == null) {
            return Result.refused("this server has no pocket dimension, so there is nowhere to push into");
        }
        return pressIn(level, pocket, playerId, playerEye, pos, entry);
    }

    /**
     * Press manual entry {@code entry} of the structure block at {@code pos} in {@code level} -
     * the world the checks are made in. {@code pocket} is handed to the block to push the edge
     * into. Refusals are decided here, cheapest first.
     */
    public static Result pressIn(ServerLevel level, ServerLevel pocket, UUID playerId,
                                 Vec3 playerEye, BlockPos pos, int entry) {
        // The tick is read once, so the cooldown check, the recorded press and the pushed edge all
        // use the same value.
        long now = level.getGameTime();

        // Not loaded: there is nothing behind it worth waking a chunk for.
        if (!level.isLoaded(pos)) {
            return Result.refused("the structure at " + pos.toShortString() + " is not loaded");
        }
        if (!(level.getBlockEntity(pos) instanceof StructureBlockEntity product)) {
            return Result.refused("there is no structure block at " + pos.toShortString());
        }
        if (product.isMissing()) {
            return Result.refused("that structure block holds no structure id (the placeholder case)");
        }
        // Without a pocket the press has nowhere to go; say so rather than doing nothing.
        if (product.plotIndex() < 0) {
            return Result.refused("that structure has no pocket right now, so a press has nowhere to go"
                    + " (the block asks for one again once a second)");
        }
        // The distance is taken to where the block is drawn, not to its stored coordinate.
        BlockPos drawn = ProductFrame.carriedAt(level, pos).worldPosOf(pos);
        // The square root turns the squared distance back into blocks, the unit the configured
        // range is in. For example, an eye 3 blocks east and 4 up from the drawn centre is 5
        // blocks away.
        double distance = Math.sqrt(playerEye.distanceToSqr(Vec3.atCenterOf(drawn)));

        // A player with no recorded press is passed -1 as their last press tick.
        ManualTrigger.Verdict verdict = ManualTrigger.check(
                product.ioMode(), product.manual().size(), entry,
                distance, RCConfig.structureManualRange(),
                LAST_PRESS.getOrDefault(playerId, -1L), now, RCConfig.structureManualCooldownTicks());
        if (!verdict.allowed()) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] manual press refused at {}: {}", pos.toShortString(), verdict.refusal());
            }
            return Result.refused(verdict.refusal());
        }

        // Accepted. This clock starts the cooldown whether or not the push lands, so a player
        // poking an entry that has since gone away still cannot spam.
        LAST_PRESS.put(playerId, now);
        // This returns false when the entry no longer exists; the cooldown above has already been
        // recorded by then.
        boolean started = product.pressManual(entry, now, RCConfig.structureManualPulseTicks(), pocket);
        if (!started) {
            // Reported rather than a silent no-op when the entry is no longer there.
            return Result.refused("that structure has no manual entry " + entry + " any more");
        }
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] manual press: entry {} of the structure at {} pushed for {} tick(s) ({} block(s) away)",
                    entry, pos.toShortString(), RCConfig.structureManualPulseTicks(), (int) distance);
        }
        // The reported cell count is the block's pulse count after this push, so it includes
        // earlier pulses still running.
        return new Result(true, "", product.pulses().size());
    }

    /** Forget a player's cooldown clock when they leave, so a reconnect starts fresh. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST_PRESS.remove(player.getUUID());
        }
    }

    /**
     * The last press tick on record for {@code playerId}, or {@code -1} when they have not pressed
     * anything (or have logged out since).
     */
    public static long lastPressTick(@Nullable UUID playerId) {
        // A null id is answered with -1 and never looked up in the map.
        return playerId == null ? -1L : LAST_PRESS.getOrDefault(playerId, -1L);
    }

    /** Drop every cooldown clock. */
    public static void forgetAll() {
        // Every player then reads as never having pressed, as lastPressTick shows.
        LAST_PRESS.clear();
    }

    private StructureManualTrigger() {}
}
