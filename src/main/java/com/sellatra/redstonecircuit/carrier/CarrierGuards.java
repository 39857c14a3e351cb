package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Fences around carrier work that runs inside the game's own handlers (a block break, the self-heal sweep, the pose
 * broadcast): a fault there must not take the handler down. Each guard warns once, with the stack trace, and then
 * only counts.
 */
public enum CarrierGuards {
    BREAK("block break drop"),
    SELF_HEAL("self-heal sweep"),
    POSE("pose broadcast");

    private final String what;
    private int failures;
    private boolean warned;

    CarrierGuards(String what) {
        this.what = what;
    }

    /** Runs {@code body}; a failure is reported and answered by {@code onFailure}. */
    public <T> T call(@Nullable BlockPos pos, Supplier<T> body, Function<Throwable, T> onFailure) {
        try {
            return body.get();
        } catch (RuntimeException | LinkageError failed) {
            report(pos, failed);
            return onFailure.apply(failed);
        }
    }

    /** Runs {@code body} for its effect; a failure is reported and answered by {@code fallback}. */
    public boolean call(@Nullable BlockPos pos, Supplier<Boolean> body, boolean fallback) {
        Boolean done = call(pos, body, failed -> fallback);
        return done == null ? fallback : done;
    }

    private synchronized void report(@Nullable BlockPos pos, Throwable failed) {
        failures++;
        String where = pos == null ? "-" : pos.toShortString();
        if (!warned) {
            warned = true;
            RCConfig.LOGGER.warn("[redstonecircuit] carrier {} failed at {} (reported once; later failures are only"
                    + " counted)", what, where, failed);
        } else if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] carrier {} failed again at {} ({} failure(s) so far): {}",
                    what, where, failures, failed.toString());
        }
    }
}
