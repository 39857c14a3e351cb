/*
 * Decides, without touching the world, whether a broken block belongs to a carrier and should be
 * reported as destroyed. resolve looks up the host by the hit's carrier and local position. It
 * requires that the world holds no slot at that cell and that the host is still carried, then
 * checks the structure view against the requested evidence. Only when all of these pass does it
 * return a Destroyed. selfHealCandidate wraps resolve for a periodic scan: it pre-filters with
 * selfHealWanted and always demands that the view reads GONE. Every method is static and keeps no
 * state.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.Slot;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * 运载体上的方块被移除之后该做什么——只做判断，不去碰世界。
 */
public final class CarriedBlockRemoval {
    /**
     * 读结构方块得到的结论。
     *
     * <ul>
     *   <li>{@link #PRESENT}：结构方块还在。
     *   <li>{@link #GONE}：结构方块不在。
     *   <li>{@link #UNREADABLE}：读不出来。
     * </ul>
     */
    public enum StructureViewState {
        PRESENT,
        GONE,
        UNREADABLE
    }

    /**
     * 判定被毁时需要什么样的证据。
     *
     * <ul>
     *   <li>{@link #PROJECTION_IS_PROOF}：投影本身就是证据。
     *   <li>{@link #VIEW_MUST_SAY_GONE}：还要结构方块读出 {@link StructureViewState#GONE}。
     * </ul>
     */
    public enum ViewRequirement {
        PROJECTION_IS_PROOF,
        VIEW_MUST_SAY_GONE
    }

    /**
     * 一次命中：哪个运载体、本地哪一格、世界哪一格、命中时的位姿；{@code projected} 表示经由投影命中。
     */
    public record Hit(CarrierId carrier, BlockPos localPos, BlockPos worldPos, CarrierPose pose,
                      boolean projected) {
        public String describe() {
            return carrier.shortId() + " local=" + localPos.toShortString()
                    + " world=" + worldPos.toShortString()
                    + (projected ? " via=projection" : " via=structure blocks");
        }
    }

    /**
     * 被毁的运载体方块；{@code dropPos} 和 {@code worldPos} 由 {@link #resolve} 设为同一格。
     */
    public record Destroyed(CarrierId carrier, BlockPos localPos, BlockPos dropPos, BlockPos worldPos, Slot slot) {
        /**
         * Builds a one-line debug summary; a null slot prints its type as "-", while carrier and
         * dropPos are used directly.
         */
        public String describe() {
            return carrier.shortId() + " local=" + localPos.toShortString()
                    + " type=" + (slot == null ? "-" : slot.type)
                    + " droppedAt=" + dropPos.toShortString();
        }
    }

    private CarriedBlockRemoval() {
    }

    /**
     * 世界里没有记录（{@code storedInTheWorld} 为空），且这个槽还在运载体上、没有落地时，这次破坏归运载体处理。
     */
    public static boolean ownsDestruction(@Nullable Slot storedInTheWorld, @Nullable CarriedHost carried) {
        // Example: a null world slot with a host whose landed is false gives true; a world slot at
        // the cell, a null host, or a landed host each give false.
        return storedInTheWorld == null && carried != null && carried.isCarried();
    }

    /**
     * 这一格的结论够不够判定被毁；没有要求时一律不够。
     */
    public static boolean accepts(@Nullable StructureViewState view, ViewRequirement requirement) {
        // A null requirement is rejected before the switch, because switching on a null enum
        // throws NullPointerException.
        if (requirement == null) {
            return false;
        }
        // Under PROJECTION_IS_PROOF the view is ignored, so a null or UNREADABLE view still
        // passes; under VIEW_MUST_SAY_GONE, null, PRESENT and UNREADABLE all fail.
        return switch (requirement) {
            // 投影本身就是证据。
            case PROJECTION_IS_PROOF -> true;
            // 只有结构方块读出 GONE 才算。
            case VIEW_MUST_SAY_GONE -> view == StructureViewState.GONE;
        };
    }

    /**
     * 这一格值不值得做一次自我修复：槽还在运载体上，且结构方块读出 GONE。
     */
    public static boolean selfHealWanted(@Nullable CarriedHost candidate, @Nullable StructureViewState view) {
        // A null or landed host is never worth healing, whatever the view says.
        if (candidate == null || candidate.landed()) {
            return false;
        }
        return accepts(view, ViewRequirement.VIEW_MUST_SAY_GONE);
    }

    /**
     * 索引里这一格归运载体处理、结论也够时，给出被毁结果；否则为 null。
     */
    @Nullable
    public static Destroyed resolve(@Nullable CarriedHostIndex index, @Nullable Slot storedInTheWorld,
            @Nullable Hit hit, @Nullable BlockPos worldPos,
            @Nullable StructureViewState view, ViewRequirement requirement) {
        // Checks run in order: null inputs, then ownership through the index, then the evidence.
        // Each failure yields null rather than throwing.
        if (index == null || hit == null || worldPos == null) {
            return null;
        }
        // A null from the index fails ownsDestruction, so host is known to be non-null when slot()
        // is read below.
        CarriedHost host = index.at(hit.carrier(), hit.localPos());
        if (!ownsDestruction(storedInTheWorld, host)) {
            return null;
        }
        if (!accepts(view, requirement)) {
            return null;
        }
        // One immutable copy is shared by dropPos and worldPos, so a mutable position passed in
        // cannot change the result later.
        BlockPos at = worldPos.immutable();
        return new Destroyed(hit.carrier(), hit.localPos(), at, at, host.slot());
    }

    /**
     * 自我修复时对一格的检查：值得查时按 {@link ViewRequirement#VIEW_MUST_SAY_GONE} 走 {@link #resolve}。
     */
    @Nullable
    public static Destroyed selfHealCandidate(@Nullable CarriedHostIndex index, @Nullable CarrierId carrier,
            @Nullable CarriedHost host, @Nullable StructureViewState view, @Nullable BlockPos now,
            @Nullable Slot storedInTheWorld) {
        // The view is tested here through selfHealWanted and again inside resolve; both tests
        // require GONE.
        if (index == null || carrier == null || host == null || now == null || !selfHealWanted(host, view)) {
            return null;
        }
        // The Hit carries the host's own local position and a null pose, which resolve never
        // reads. The index is queried again with carrier and localPos, so the returned slot comes
        // from the index entry, not from the host argument.
        return resolve(index, storedInTheWorld, new Hit(carrier, host.localPos(), now, null, false), now, view,
                ViewRequirement.VIEW_MUST_SAY_GONE);
    }

    /**
     * 一拍自我修复的结果：走访的格子数、运载体数、找到的被毁方块。
     */
    public record SelfHealTick(int visited, int carriers, List<Destroyed> found) {
        /** 这一拍是否真的走访过格子。 */
        public boolean looked() {
            // A tick that visited zero cells reports false even when carriers is positive.
            return visited > 0;
        }
    }
}
