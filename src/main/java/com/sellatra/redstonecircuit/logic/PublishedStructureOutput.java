package com.sellatra.redstonecircuit.logic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The outputs each structure host published, per world face, read back for
 * a few ticks after publication.
 */
public final class PublishedStructureOutput {
    /** How many ticks a publication stays readable. */
    public static final int PUBLISH_TICKS = 4;

    /** Size at which stale entries are swept before adding another. */
    private static final int LIMIT = 512;

    /**
     * The position is packed with asLong, so a mutable BlockPos passed in cannot change the key
     * after insertion.
     */
    private record Key(ResourceKey<Level> dimension, long pos) {}

    /**
     * @param byWorldFace Strengths indexed by {@code Direction.ordinal()}.
     * @param gameTime    When it was published.
     */
    private record Entry(int[] byWorldFace, long gameTime) {}

    private static final Map<Key, Entry> PUBLISHED = new HashMap<>();

    private PublishedStructureOutput() {}

    /**
     * Records a host's outputs.
     *
     * @param dimension  Host dimension.
     * @param pos        Host position.
     * @param byWorldFace Strengths indexed by {@code Direction.ordinal()}.
     * @param gameTime   Publication tick.
     */
    public static void publish(ResourceKey<Level> dimension, BlockPos pos, int[] byWorldFace, long gameTime) {
        if (dimension == null || pos == null || byWorldFace == null) return;
        // This is not a hard cap. If every entry is still fresh, the sweep removes none and the
        // map grows past LIMIT.
        if (PUBLISHED.size() >= LIMIT) forgetStale(gameTime);
        // The array is cloned, so later writes by the caller do not change what was published.
        PUBLISHED.put(new Key(dimension, pos.asLong()), new Entry(byWorldFace.clone(), gameTime));
    }

    /**
     * The strength published for one world face of a host.
     *
     * @param dimension      Host dimension.
     * @param pos            Host position.
     * @param worldDirection The world direction being read.
     * @param gameTime       The tick of the read; a publication more than
     *                       {@link #PUBLISH_TICKS} old answers 0.
     * @return Signal strength or 0.
     */
    public static int answer(ResourceKey<Level> dimension, BlockPos pos, @Nullable Direction worldDirection, long gameTime) {
        if (dimension == null || pos == null || worldDirection == null) return 0;
        Entry entry = PUBLISHED.get(new Key(dimension, pos.asLong()));
        // Published at tick 100, it is readable through tick 104 and answers 0 from tick 105,
        // since 105-100=5>4. A read tick earlier than the publication gives a negative difference
        // and still counts as fresh.
        if (entry == null || gameTime - entry.gameTime() > PUBLISH_TICKS) return 0;
        int[] faces = entry.byWorldFace();
        int ordinal = worldDirection.ordinal();
        // An array shorter than six faces answers 0 for the faces it lacks.
        return ordinal >= 0 && ordinal < faces.length ? faces[ordinal] : 0;
    }

    /** Drops entries more than {@link #PUBLISH_TICKS} old. */
    public static void forgetStale(long gameTime) {
        Iterator<Map.Entry<Key, Entry>> it = PUBLISHED.entrySet().iterator();
        while (it.hasNext()) {
            // This uses the same threshold as answer, so it drops only entries that answer would
            // already ignore.
            if (gameTime - it.next().getValue().gameTime() > PUBLISH_TICKS) it.remove();
        }
    }

    /**
     * Drops the outputs published for one host position.
     *
     * @param dimension Host dimension.
     * @param pos       Host position.
     */
    public static void forget(ResourceKey<Level> dimension, BlockPos pos) {
        if (dimension == null || pos == null) return;
        PUBLISHED.remove(new Key(dimension, pos.asLong()));
    }

    public static int sizeForTests() {
        return PUBLISHED.size();
    }

    public static void forgetForTests() {
        PUBLISHED.clear();
    }
}
