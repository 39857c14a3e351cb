/*
 * Decides whether a clicked world cell belongs to a carrier and whether the click event should go
 * on to world handling or be held for the carrier entry point. owner gathers the sources from
 * CarrierStore and calls probeOwner, which first asks for a host-record hit and otherwise falls
 * back to plot ownership through plotCellOwnership; the resulting Owned records which probe
 * matched. standDown then turns ownership, gesture and held item into the event's useBlock,
 * useItem and canceled flags, with weOwnThisClick holding the per-gesture rule. RCConfig switches
 * gate both the lookup and those rules.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 判定一次世界点击是否落在 carrier 所属的格上，以及该由 carrier 端点还是世界接管.
 */
public final class CarrierClickPriority {

    /**
     * The label is the text that Owned.describe prints after "owner=".
     */
    public enum Probe {
        /** 由宿主记录命中. */
        HOST("host"),
        /** 只由 plot 占用命中. */
        SUB_LEVEL("sublevel");

        private final String label;

        Probe(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * 一个格所属的 carrier.
     *
     * @param carrier 所属 carrier
     * @param localPos carrier 局部格
     * @param worldPos 对应的世界格
     * @param probe 命中的来源
     */
    public record Owned(CarrierId carrier,
                        BlockPos localPos,
                        BlockPos worldPos,
                        Probe probe) {

        /**
         * Shorthand that records the hit as a host-record match.
         */
        public Owned(CarrierId carrier, BlockPos localPos, BlockPos worldPos) {
            this(carrier, localPos, worldPos, Probe.HOST);
        }

        public String describe() {
            return carrier.shortId()
                    + " owner=" + probe.label()
                    + " local=" + localPos.toShortString()
                    + " world=" + worldPos.toShortString();
        }
    }

    private CarrierClickPriority() {}

    /**
     * 查世界格所属的 carrier；开关 {@code carriedInsertPriority} 关闭时返回 null.
     */
    @Nullable
    public static Owned owner(ServerLevel level, BlockPos pos) {
        // With carriedInsertPriority off every cell reports no owner, so standDown lets every
        // click through.
        if (level == null || pos == null || !RCConfig.carriedInsertPriority()) {
            return null;
        }
        // A null carrier source gives a null owner lookup, and carrierOf then finds no plot owner.
        CarrierStore.CarrierSource carrierSource = CarrierStore.source();
        return probeOwner(
                CarrierStore.projection(),
                CarrierStore.indexOf(level),
                level,
                pos,
                carrierSource == null ? null : carrierSource::plotOwnerAt,
                carrier -> CarrierStore.poseOf(level, carrier),
                CarrierStore::structureIsAlive);
    }

    /**
     * 先查宿主记录，再退到 plot 占用.
     *
     * <p>{@code alive} 为空时视所有 carrier 为不存活.</p>
     */
    @Nullable
    static Owned probeOwner(@Nullable CarrierProjection table,
                            @Nullable CarriedHostIndex index,
                            @Nullable ServerLevel level,
                            BlockPos pos,
                            @Nullable CarrierStore.PlotOwnerSource owners,
                            @Nullable CarrierStore.PoseSource poses,
                            @Nullable Predicate<CarrierId> alive) {
        // Without poses neither probe can map a cell, so null is returned before any lookup.
        if (pos == null || poses == null) {
            return null;
        }

        CarriedBlockRemoval.Hit hit = CarrierStore.ownedHostAt(
                table, index, pos, level == null ? null : level.dimension(),
                owners, poses);
        if (hit != null) {
            return new Owned(hit.carrier(), hit.localPos(), hit.worldPos(), Probe.HOST);
        }

        CarrierId owner = carrierOf(owners, level, pos);
        // A null predicate becomes one that reports every carrier as not alive.
        Predicate<CarrierId> liveness = alive == null ? carrier -> false : alive;
        return plotCellOwnership(owner, index, pos, poses, liveness);
    }

    /** 按 plot 占用判定所属；该格已有落地的宿主记录时返回 null. */
    @Nullable
    static Owned plotCellOwnership(@Nullable CarrierId owner,
                                   @Nullable CarriedHostIndex index,
                                   BlockPos pos,
                                   @Nullable CarrierStore.PoseSource poses,
                                   Predicate<CarrierId> alive) {
        if (owner == null || pos == null || poses == null) {
            return null;
        }

        // A landed host record at this cell beats plot occupancy: the cell is then not claimed
        // through the plot.
        CarriedHost record = index == null ? null : index.at(owner, pos);
        if (record != null && record.landed()) {
            return null;
        }

        // Repeats the null default, since this method is also called directly, not only from
        // probeOwner.
        Predicate<CarrierId> liveness = alive == null ? carrier -> false : alive;
        CarriedBlockRemoval.Hit plot = CarrierStore.ownedHostAtPlot(
                owner, index, pos, poses, liveness);
        if (plot == null) {
            return null;
        }
        // HOST is reported when an unlanded record exists at the cell, SUB_LEVEL when only plot
        // occupancy matched.
        return new Owned(plot.carrier(), plot.localPos(), plot.worldPos(),
                record == null ? Probe.SUB_LEVEL : Probe.HOST);
    }

    /** 按维度而非世界查询的入口；宿主记录未命中时退到无世界的查询. */
    @Nullable
    static Owned probeOwner(@Nullable CarrierProjection table,
                            @Nullable CarriedHostIndex index,
                            BlockPos pos,
                            @Nullable ResourceKey<Level> dimension,
                            @Nullable CarrierStore.PlotOwnerSource owners,
                            @Nullable CarrierStore.PoseSource poses,
                            @Nullable Predicate<CarrierId> alive) {
        // On a miss it calls the level overload with a null level, which asks ownedHostAt again
        // with a null dimension and then tries plot ownership with a null level.
        CarriedBlockRemoval.Hit hit = CarrierStore.ownedHostAt(
                table, index, pos, dimension, owners, poses);
        if (hit != null) {
            return new Owned(hit.carrier(), hit.localPos(), hit.worldPos(), Probe.HOST);
        }
        return probeOwner(table, index, (ServerLevel) null, pos, owners, poses, alive);
    }

    @Nullable
    private static CarrierId carrierOf(@Nullable CarrierStore.PlotOwnerSource owners,
                                       @Nullable ServerLevel level,
                                       BlockPos pos) {
        if (owners == null) {
            return null;
        }
        // Runtime and linkage errors from the plot owner source are treated as no owner instead of
        // escaping the click handler.
        try {
            return owners.plotOwnerAt(level, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /** 调试日志开启时，记下世界端拒绝写入该格. */
    public static void logDeclined(BlockPos pos, @Nullable Owned owned) {
        if (!RCConfig.debugLog() || owned == null || pos == null) return;
        RCConfig.LOGGER.info(
                "[redstonecircuit] world insert declined: this position belongs"
                        + " to carrier {} (plot cell) - the world store is NOT"
                        + " written at {}; the carrier entry point handles it"
                        + " instead, and files a record there when a component is"
                        + " really placed (a wrench, a rod or an empty hand files"
                        + " nothing)",
                owned.describe(), pos.toShortString());
    }

    /** 交给事件的放行标记. */
    public record StandDown(boolean useBlock, boolean useItem, boolean canceled) {}

    /** 格无所属时全部放行，否则全部拦下. */
    public static StandDown standDown(@Nullable Owned owned) {
        // canceled stays false either way; only useBlock and useItem change.
        return owned == null
                ? new StandDown(true, true, false)
                : new StandDown(false, false, false);
    }

    /** 格有所属且这次点击归 carrier 端点时拦下，否则放行. */
    public static StandDown standDown(
            @Nullable Owned owned,
            CarrierGesture.Kind gesture,
            CarrierGesture.Hold hand,
            boolean sneaking,
            boolean cellHoldsComponent,
            boolean hostAcceptsComponent,
            boolean carriedInsert,
            boolean carriedWrench,
            boolean carriedSwitches) {
        if (owned == null) {
            return new StandDown(true, true, false);
        }
        // A null hand counts as not ours, so the click passes through to the world.
        boolean mine = hand != null && weOwnThisClick(
                gesture, sneaking, hand.wrench(), hand.rod(),
                hand.component(), hand.empty(), cellHoldsComponent,
                hostAcceptsComponent, carriedInsert, carriedWrench,
                carriedSwitches);
        // When the carrier owns the click, useBlock and useItem are denied but the event is not
        // canceled.
        return mine ? new StandDown(false, false, false) : new StandDown(true, true, false);
    }

    /** 宿主默认接受组件的重载. */
    public static StandDown standDown(
            @Nullable Owned owned,
            CarrierGesture.Kind gesture,
            CarrierGesture.Hold hand,
            boolean sneaking,
            boolean cellHoldsComponent,
            boolean carriedInsert,
            boolean carriedWrench,
            boolean carriedSwitches) {
        return standDown(owned, gesture, hand, sneaking, cellHoldsComponent, true,
                carriedInsert, carriedWrench, carriedSwitches);
    }

    /** 开启扳手开关、手持扳手、潜行且已选中宿主时，这次潜行点击归 carrier 选取. */
    public static boolean theCarrierPickOwnsThisShiftClick(
            boolean wrench,
            boolean sneaking,
            boolean carriedWrench,
            boolean aCarrierHostIsPicked) {
        // All four must hold; a wrench click without a picked host is not claimed here.
        return carriedWrench && wrench && sneaking && aCarrierHostIsPicked;
    }

    /** 从玩家读取潜行状态与当前选取的入口. */
    public static boolean theCarrierPickOwnsThisShiftClick(
            @Nullable ServerPlayer player,
            boolean wrench,
            boolean carriedWrench) {
        // Sneaking is read as the player's secondary-use state, and a host counts as picked when
        // CarriedSelection holds one.
        return player != null && theCarrierPickOwnsThisShiftClick(wrench,
                player.isSecondaryUseActive(), carriedWrench,
                CarriedSelection.get(player) != null);
    }

    /** 按手势判定这次点击是否归 carrier 端点. */
    public static boolean weOwnThisClick(CarrierGesture.Kind gesture,
                                         boolean sneaking,
                                         boolean wrench,
                                         boolean rod,
                                         boolean component,
                                         boolean empty,
                                         boolean cellHoldsComponent,
                                         boolean hostAcceptsComponent,
                                         boolean carriedInsert,
                                         boolean carriedWrench,
                                         boolean carriedSwitches) {
        // Example for PLACEMENT with carriedInsert on: sneaking, empty hand, cell holding a
        // component gives true; the same click without sneaking gives false. Component in hand
        // also needs hostAcceptsComponent.
        return switch (gesture) {
            // 潜行放置：手持组件且宿主接受，或空手且格里有组件.
            case PLACEMENT -> carriedInsert && sneaking
                    && ((component && hostAcceptsComponent)
                          || empty && cellHoldsComponent);
            case WRENCH -> carriedWrench && wrench;
            // ROD is claimed whenever a rod is held, with no config switch, unlike WRENCH and
            // SWITCH.
            case ROD -> rod;
            // 空手拨动格里的组件.
            case SWITCH -> carriedSwitches && empty && cellHoldsComponent;
            // TUNER and NONE are never claimed, so those clicks always pass to the world.
            case TUNER -> false;
            case NONE -> false;
        };
    }

    /** 宿主默认接受组件的重载. */
    public static boolean weOwnThisClick(CarrierGesture.Kind gesture,
                                         boolean sneaking,
                                         boolean wrench,
                                         boolean rod,
                                         boolean component,
                                         boolean empty,
                                         boolean cellHoldsComponent,
                                         boolean carriedInsert,
                                         boolean carriedWrench,
                                         boolean carriedSwitches) {
        // Same as the full form with hostAcceptsComponent fixed to true.
        return weOwnThisClick(gesture, sneaking, wrench, rod, component,
                empty, cellHoldsComponent, true, carriedInsert, carriedWrench, carriedSwitches);
    }
}
