package com.sellatra.redstonecircuit.carrier;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps one interaction from being handled twice, by remembering the tick,
 * carrier and local position of the last claimed gesture.
 */
public final class ClickOnce {

    /** Tick value meaning no gesture has been claimed. */
    private static final long NEVER = Long.MIN_VALUE;

    /**
     * NEVER together with a null carrier matches no incoming claim, so the first claim, and the
     * first after clear(), always succeeds.
     */
    private long tick = NEVER;

    @Nullable
    private UUID carrier;
    /**
     * Stored packed by BlockPos.asLong and compared as a long.
     */
    private long localPos;

    /** The hand of the last claimed gesture. */
    @Nullable
    private InteractionHand hand;

    /**
     * Whether an interaction may be handled.
     *
     * <p>Inputs missing a carrier, position or hand always return true and are
     * never remembered. Otherwise a repeat of the remembered gesture - same tick,
     * same carrier, same local position - returns false; anything else is
     * remembered and returns true.
     */
    public boolean claim(long tick, @Nullable CarrierId carrier,
                         @Nullable BlockPos localPos, @Nullable InteractionHand hand) {
        // These inputs leave the remembered gesture untouched.
        if (carrier == null || localPos == null || hand == null) {
            return true;
        }
        // The hand is not part of the comparison: the same gesture from either hand is one claim.
        if (this.tick == tick && carrier.uuid().equals(this.carrier)
                && this.localPos == localPos.asLong()) {
            return false;
        }
        // Only the latest gesture is kept: A, B, A in one tick claims A twice.
        this.tick = tick;
        this.carrier = carrier.uuid();
        this.localPos = localPos.asLong();
        this.hand = hand;
        return true;
    }

    /** The hand of the last claimed gesture, or null when nothing has been claimed. */
    @Nullable
    public InteractionHand hand() {
        return hand;
    }

    /** Forget the current gesture. */
    public void clear() {
        tick = NEVER;
        carrier = null;
        localPos = 0L;
        hand = null;
    }
}
