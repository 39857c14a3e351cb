package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.carrier.CarrierId;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * 扳手在客户端的选中状态。坐标保存为 {@linkplain BlockPos#immutable() 不可变快照}。
 *
 * <p>选中也可以指向一块被携带的载体里的方块（见 {@link #carriedCarrier()}），
 * 这时由载体与载体内坐标来定位。
 */
public final class WrenchClientState {

    private static BlockPos selection;
    /** Whether the selection is a live host. */
    private static boolean live;
    /**
     * The carrier the selection points into when it is a block on a carried carrier,
     * or {@code null} otherwise.
     */
    private static CarrierId carriedCarrier;
    /** Where that cell is, inside the carrier. Meaningful only beside {@link #carriedCarrier}. */
    private static BlockPos carriedLocal;

    private WrenchClientState() {}

    /** Records the selected position only; the other fields are left as they are. */
    public static void setSelection(@Nullable BlockPos pos) {
        // Kept as an immutable copy, so later changes to a mutable position passed in cannot move
        // the selection.
        selection = pos == null ? null : pos.immutable();
    }

    /**
     * Records a selection together with whether it is a live host.
     *
     * <p>This overload leaves no carried target.
     */
    public static void setSelection(@Nullable BlockPos pos, boolean liveHost) {
        setSelection(pos, liveHost, null, null);
    }

    /**
     * Records a selection, optionally pointing it at a block carried inside a
     * carrier. The carried target is kept only for a live host.
     *
     * @param carried  the carrier the block is in, or {@code null} for a placed
     *                 block, which is located by {@code pos} alone
     * @param carriedLocal the cell inside that carrier, meaningful only with
     *                     {@code carried}
     */
    public static void setSelection(
            @Nullable BlockPos pos, boolean liveHost,
            @Nullable CarrierId carried, @Nullable BlockPos carriedLocal) {
        setSelection(pos);
        // A null position is never live, whatever liveHost says.
        live = liveHost && pos != null;
        // The carried target survives only for a live host. Any other selection drops it.
        carriedCarrier = live ? carried : null;
        // carriedLocal is null whenever carriedCarrier is null. A carrier given without a cell
        // keeps the carrier but leaves carriedLocal null.
        WrenchClientState.carriedLocal = (carriedCarrier == null || carriedLocal == null)
                ? null : carriedLocal.immutable();
    }

    /** Whether the selected block is a live host. */
    public static boolean isLiveHost() {
        return live;
    }

    /**
     * The carrier a carried selection lives in, or {@code null} when the selection is
     * a placed block (or empty).
     */
    @Nullable
    public static CarrierId carriedCarrier() {
        return carriedCarrier;
    }

    /**
     * The cell inside {@link #carriedCarrier()} that the selection points at, or
     * {@code null} when the selection is a placed block.
     */
    @Nullable
    public static BlockPos carriedLocal() {
        return carriedLocal;
    }

    /** Drops the selection and any carried target. */
    public static void clear() {
        selection = null;
        live = false;
        carriedCarrier = null;
        carriedLocal = null;
    }

    @Nullable
    public static BlockPos selection() {
        return selection;
    }
}
