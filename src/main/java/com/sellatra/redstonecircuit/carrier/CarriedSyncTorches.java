/*
 * Keeps two static, in-memory tables of sync torch data while torches ride on a carrier:
 * short-lived snapshots taken when a torch is lifted out of the world, and per-carrier rows keyed
 * by local cell. Lifts go in through stash; pending drops expired snapshots and lists the rest,
 * and take consumes one. capture files a row under a carrier, rekey and remap keep rows in step
 * when the carrier's identity or local layout changes, and noteAnswer refreshes inputs and lit
 * state. handBack turns one carrier's rows into world store entries and broadcasts sync groups.
 * Both maps are plain LinkedHashMaps shared by every static method, with no level in any key.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.block.SyncTorchBlock;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.network.HostSync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * 搬运容器上的同步火把的镜像.
 *
 * <p>这里保留两类数据:
 * <ul>
 *   <li><b>{@link #LIFTED}</b>.挖起瞬间的抓拍，按挖起格的世界位置作键，在容忍期内可由 {@link #take} 取回.</li>
 *   <li><b>{@link #BY_CARRIER}</b>.容器上的一份：通道 / 四方向输入 / 点亮，按容器 + 局部格作键.</li>
 * </ul>
 *
 * <p>{@link #handBack} 把容器上的数据写回世界存储并广播同步组.</p>
 */
public final class CarriedSyncTorches {

    /** 挖起抓拍的容忍期（tick）. */
    private static final long PENDING_TICKS = 20L;

    /** 刚挖起的同步火把:挖起格位置 -> 抓拍. */
    private static final Map<BlockPos, Capture> LIFTED = new LinkedHashMap<>();

    /** 搬运容器上的同步火把:容器 -> (局部格 -> 数据). */
    private static final Map<CarrierId, Map<BlockPos, Row>> BY_CARRIER = new LinkedHashMap<>();

    private CarriedSyncTorches() {}

    /**
     * 一个刚挖起的同步火把的抓拍.
     *
     * @param channel 同步通道
     * @param inputs  当时的四方向输入掩码
     * @param at      收走时刻（世界 gameTime）
     */
    public record Capture(int channel, byte inputs, long at) {
    }

    /** 搬运容器上一个同步火把的完整快照. */
    public static final class Row {
        /** 所属容器的身份，见 {@link #rekey}. */
        private CarrierId carrier;
        /** 容器局部格，也是当前键. */
        private final BlockPos local;
        /** 原来的世界格位置，无落点信息时按它放回. */
        private final BlockPos origin;
        /**
         * channel, inputs and lit are mutable and are written in place by setChannel and
         * noteAnswer; local is final, which is why remap rebuilds a Row instead of moving it.
         */
        private int channel;
        private byte inputs;
        private boolean lit;

        /**
         * Immutable copies of local and origin are stored, so a caller's mutable position cannot
         * later change a row's key or landing.
         */
        private Row(CarrierId carrier, BlockPos local, BlockPos origin,
                    int channel, byte inputs, boolean lit) {
            this.carrier = carrier;
            this.local = local.immutable();
            this.origin = origin.immutable();
            this.channel = channel;
            this.inputs = inputs;
            this.lit = lit;
        }

        public CarrierId carrier() {
            return carrier;
        }

        /** 随着表一起改属主.只能由 {@link #rekey} 调，直接动它会让分组和行自相矛盾. */
        private void renamed(CarrierId carrier) {
            this.carrier = carrier;
        }

        public BlockPos local() {
            return local;
        }

        public BlockPos origin() {
            return origin;
        }

        public int channel() {
            return channel;
        }

        public byte inputs() {
            return inputs;
        }

        public boolean lit() {
            return lit;
        }
    }

    /** 记录一个刚挖起的同步火把. */
    public static void stash(ServerLevel level, BlockPos origin, int channel, byte inputs) {
        if (level == null || origin == null) return;
        // A second lift at the same origin replaces the earlier snapshot and its timestamp. A
        // negative channel is clamped to 0. The gameTime stamped here is what pending compares
        // against.
        LIFTED.put(origin.immutable(),
                new Capture(Math.max(0, channel), inputs, level.getGameTime()));
    }

    /** 先丢弃超出容忍期的挖起抓拍，再返回仍在容忍期内的抓拍所在世界格. */
    public static List<BlockPos> pending(ServerLevel level) {
        if (level == null) return List.of();
        long now = level.getGameTime();
        // A snapshot survives while its age is at most PENDING_TICKS: stashed at tick 100, it is
        // still listed at tick 120 (age 20) and dropped at tick 121 (age 21). Expiry happens only
        // here, so take can still return an old snapshot if pending has not run since.
        LIFTED.values().removeIf(capture -> now - capture.at() > PENDING_TICKS);
        // A copy is returned, so callers can take entries while walking the list without
        // disturbing the map.
        return new ArrayList<>(LIFTED.keySet());
    }

    /** 取出并移除 {@code origin} 的挖起抓拍，没有则 null. */
    @Nullable
    public static Capture take(ServerLevel level, BlockPos origin) {
        if (level == null || origin == null) return null;
        // Removal means each snapshot can be taken only once; level is only null-checked, not
        // used.
        return LIFTED.remove(origin);
    }

    /** 把一个同步火把写进搬运容器的镜像.同一格已有行时保留原行，不覆盖. */
    public static void capture(CarrierId carrier, BlockPos local, BlockPos origin,
                               int channel, byte inputs, boolean lit) {
        if (carrier == null || local == null || origin == null) return;
        Map<BlockPos, Row> rows = BY_CARRIER.computeIfAbsent(carrier, k -> new LinkedHashMap<>());
        BlockPos key = local.immutable();
        // First write wins: a later capture for an occupied cell keeps the earlier channel, inputs
        // and lit.
        if (rows.containsKey(key)) return;
        rows.put(key, new Row(carrier, key, origin, Math.max(0, channel), inputs, lit));
    }

    /**
     * 把 {@code from} 名下的行整体改挂到 {@code to} 名下.
     *
     * @return 原属 {@code from} 的行数
     */
    public static int rekey(@Nullable CarrierId from, @Nullable CarrierId to) {
        // Equal ids are rejected so the group is not removed and then reinserted into itself.
        if (from == null || to == null || from.equals(to)) return 0;
        Map<BlockPos, Row> moved = BY_CARRIER.remove(from);
        if (moved == null) return 0;
        Map<BlockPos, Row> into = BY_CARRIER.computeIfAbsent(to, k -> new LinkedHashMap<>());
        // 同格撞车时保留目标方已有的行.
        for (var entry : moved.entrySet()) {
            Row row = entry.getValue();
            // Every moved row is renamed before putIfAbsent, so a row dropped on collision also
            // ends up carrying the new owner, though it is no longer in any table.
            row.renamed(to);
            into.putIfAbsent(entry.getKey(), row);
        }
        // Counts every row that was under from, including rows dropped on collision: if from has 3
        // rows and to already holds one of the same cells, this returns 3 while to gains only 2.
        return moved.size();
    }

    /**
     * 按 {@code moves}（旧局部格 -> 新局部格）挪动表里的行.
     *
     * <p>目标格已被一个不参与挪动的行占着时，该项不挪，计入受阻数.</p>
     */
    public static CarriedHostIndex.LocalMoves remap(@Nullable CarrierId carrier,
                                                    @Nullable Map<BlockPos, BlockPos> moves) {
        if (carrier == null || moves == null || moves.isEmpty()) return CarriedHostIndex.LocalMoves.NONE;
        Map<BlockPos, Row> rows = BY_CARRIER.get(carrier);
        if (rows == null || rows.isEmpty()) return CarriedHostIndex.LocalMoves.NONE;

        // 成批先摘再插：某行的源格可能正是另一行的目标格.
        Map<BlockPos, Row> pulled = new LinkedHashMap<>();
        for (var move : moves.entrySet()) {
            if (move.getKey() == null || move.getValue() == null) continue;
            Row row = rows.get(move.getKey().immutable());
            if (row != null) pulled.put(move.getKey().immutable(), row);
        }
        if (pulled.isEmpty()) return CarriedHostIndex.LocalMoves.NONE;

        // checked maps each pulled source to its target and is pruned below until every remaining
        // target is free.
        Map<BlockPos, BlockPos> checked = new LinkedHashMap<>();
        for (BlockPos key : pulled.keySet()) checked.put(key, moves.get(key).immutable());
        boolean changed = true;
        // Pruning repeats until stable because a dropped move leaves its source occupied, which
        // can block another move. Example: rows at A and B, C held by an unmoved row, moves A->B
        // then B->C. Pass 1 drops B->C since C is taken. Pass 2 drops A->B since B now stays put.
        // Pass 3 changes nothing, giving 2 conflicts.
        while (changed) {
            changed = false;
            Set<BlockPos> claimed = new HashSet<>();
            for (var it = checked.entrySet().iterator(); it.hasNext(); ) {
                BlockPos target = it.next().getValue();
                // Two moves to the same target keep only the first in iteration order; later ones
                // fail claimed.add.
                if ((rows.containsKey(target) && !checked.containsKey(target)) || !claimed.add(target)) {
                    it.remove();
                    changed = true;
                }
            }
        }
        // Conflicts are the pulled moves pruned away; moves from empty cells never enter pulled.
        int conflicts = pulled.size() - checked.size();
        if (checked.isEmpty()) return new CarriedHostIndex.LocalMoves(0, conflicts);

        // All surviving sources are removed before any insert, so a swap A->B, B->A works: each
        // target is itself moving, so neither is blocked, and neither row overwrites the other.
        for (BlockPos old : checked.keySet()) rows.remove(old);
        int moved = 0;
        for (var move : checked.entrySet()) {
            Row row = pulled.get(move.getKey());
            BlockPos target = move.getValue();
            // local 是 final，故在新格上重建行.
            rows.put(target, new Row(row.carrier(), target, row.origin(),
                    row.channel(), row.inputs(), row.lit()));
            moved++;
        }
        return new CarriedHostIndex.LocalMoves(moved, conflicts);
    }

    /** 全部搬运容器镜像行. */
    public static List<Row> rows() {
        // Rows come in carrier insertion order, then cell insertion order within each carrier.
        List<Row> out = new ArrayList<>();
        for (Map<BlockPos, Row> rows : BY_CARRIER.values()) {
            out.addAll(rows.values());
        }
        return out;
    }

    /** 在所有容器中查某局部格的第一个镜像行，不存在返回 {@code null}. */
    @Nullable
    public static Row at(BlockPos local) {
        if (local == null) return null;
        // Local cells can coincide across carriers; this returns the match from the
        // earliest-inserted carrier group.
        for (Map<BlockPos, Row> rows : BY_CARRIER.values()) {
            Row row = rows.get(local);
            if (row != null) return row;
        }
        return null;
    }

    /** 按容器 + 局部格精确查询.局部格在各容器间可能重叠. */
    @Nullable
    public static Row at(@Nullable CarrierId carrier, @Nullable BlockPos local) {
        if (carrier == null || local == null) return null;
        Map<BlockPos, Row> rows = BY_CARRIER.get(carrier);
        return rows == null ? null : rows.get(local);
    }

    /** 改某行的同步通道.返回值是否发生变化. */
    public static boolean setChannel(@Nullable CarrierId carrier,
                                     @Nullable BlockPos local, int channel) {
        Row row = at(carrier, local);
        // Unlike capture, the channel is not clamped here, so a negative value is stored as given.
        if (row == null || row.channel == channel) return false;
        row.channel = channel;
        return true;
    }

    /** 是否存在任何搬运容器同步火把. */
    public static boolean any() {
        // Only carrier groups count; pending LIFTED snapshots do not.
        return !BY_CARRIER.isEmpty();
    }

    /** 收宿主的应答：把四方向输入与点亮状态写进对应的行，没有该行则忽略. */
    public static void noteAnswer(CarrierId carrier, BlockPos local,
                                  byte inputs, boolean lit) {
        // A null carrier or an unknown cell is silently ignored.
        Map<BlockPos, Row> rows = carrier == null ? null : BY_CARRIER.get(carrier);
        Row row = rows == null ? null : rows.get(local);
        if (row == null) return;
        row.inputs = inputs;
        row.lit = lit;
    }

    /**
     * 把一个容器的同步火把数据摊成「世界落点 -> 行」的对照表.
     *
     * <p>{@code landing} 为空时按原位 {@link Row#origin()} 落；给出的落点为空的行跳过.</p>
     */
    public static Map<BlockPos, Row> landingPlan(CarrierId carrier,
                                                 @Nullable CarriedHostIndex.Landing landing) {
        Map<BlockPos, Row> out = new LinkedHashMap<>();
        Map<BlockPos, Row> rows = carrier == null ? null : BY_CARRIER.get(carrier);
        if (rows == null) return out;
        for (var entry : rows.entrySet()) {
            // Without a landing each row lands at its origin; with one, its local key is mapped.
            // Two rows that land on the same world cell collide and the later one wins, so the
            // plan can hold fewer entries than the carrier has rows.
            BlockPos at = landing == null
                    ? entry.getValue().origin() : landing.landingFor(entry.getKey());
            if (at != null) out.put(at, entry.getValue());
        }
        return out;
    }

    /**
     * 按落点把该容器的同步火把挂回世界.
     *
     * <p>先取落点表并清掉该容器的镜像，再逐格写回通道、输入与点亮状态，最后广播同步组.</p>
     *
     * @return 挂回的格数
     */
    public static int handBack(ServerLevel level, CarrierId carrier,
                               @Nullable CarriedHostIndex.Landing landing) {
        if (level == null || carrier == null) return 0;

        // The plan must be built before forgetCarrier, because it reads the rows that
        // forgetCarrier removes.
        Map<BlockPos, Row> plan = landingPlan(carrier, landing);
        // The mirror is cleared even when the plan is empty, so rows without a landing are lost,
        // not kept.
        forgetCarrier(carrier);
        if (plan.isEmpty()) return 0;

        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        for (var entry : plan.entrySet()) {
            BlockPos at = entry.getKey();
            Row row = entry.getValue();
            // Each landing cell receives channel and inputs in the store, then the block's lit
            // state.
            store.putSyncTorch(at, row.channel());
            store.putSyncTorchInputs(at, row.inputs());
            SyncTorchBlock.applyLit(level, at, row.lit());
        }
        // One broadcast covers all written cells, sent only when at least one cell was written.
        HostSync.broadcastSyncGroups(level);
        // Counts distinct landing cells, which after collisions can be fewer than the carrier's
        // rows.
        return plan.size();
    }

    /** 摘掉一个容器的全部镜像行. */
    public static void forgetCarrier(CarrierId carrier) {
        // Only the carrier mirror is removed; LIFTED snapshots stay until taken or expired.
        if (carrier != null) BY_CARRIER.remove(carrier);
    }

    /** 清空全表. */
    public static void clear() {
        LIFTED.clear();
        BY_CARRIER.clear();
    }
}
