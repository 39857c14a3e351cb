/*
 * Keeps a client-side index of hosts riding moving carriers: each view is bucketed by the chunk
 * section of its origin, and each carrier with a pose is anchored in the section holding its pose
 * position. Snapshots and incremental updates keep the view buckets, pose maps and anchor buckets
 * in step, and a logical tick counter stamps each pose so stale carriers can be found and dropped.
 * Render queries merge views near a point with views of carriers posed nearby, plus optional
 * landed and expired views. They deduplicate by identity and pair each view with an interpolated
 * pose.
 */
package com.sellatra.redstonecircuit.carrier;

import com.sellatra.redstonecircuit.data.Slot;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 本地随载体运动的宿主 view 索引：按 origin 所在区块段分桶，并按载体位姿所在区块段锚定载体。
 *
 * <p>一个 view 即某载体上某本地坐标处的宿主：</p>
 * <pre>
 *   { carrier, localPos, origin, at, slot }
 * </pre>
 * <p>同一 carrier + localPos 视为同一身份。</p>
 */
public final class CarrierIndex {

    /** 一条宿主 view。*/
    public record CarriedView(
        CarrierId carrier,
        /** 载体内的本地坐标，与 carrier 一起构成 view 身份。 */
        BlockPos localPos,
        /** 用于区块段分桶的方块位置。 */
        BlockPos origin,
        /** 落定后的回退绘制位置。 */
        BlockPos at,
        /** 宿主的 slot。 */
        Slot slot) {
    }

    public CarrierIndex() {}

    /**
     * 渲染用的一条待绘 view。
     *
     * @param view          对应的 view。
     * @param pose          载体的插值位姿；为 {@code null} 时退化到 {@link #fallbackPos()} 绘制。
     * @param landed        是否来自落定宿主。
     */
    public record Drawable(CarriedView view, @Nullable CarrierPose pose, boolean landed) {
        /**
         * True when the carrier had no pose at query time, so the renderer must fall back to a
         * fixed block position.
         */
        public boolean isFallback() { return pose == null; }

        /** 回退绘制位置：落定时用 {@link CarriedView#at()}，否则用 {@link CarriedView#origin()}。*/
        public BlockPos fallbackPos() { return landed ? view.at() : view.origin(); }

        /** 载体位姿（可 {@code null}）。*/
        @Nullable
        public CarrierPose pose() { return pose; }
    }

    // 区块段 → 该段内的 view（按 origin 分桶）。
    private final Long2ObjectMap<List<CarriedView>> bySection = new Long2ObjectOpenHashMap<>();
    // 位姿所在区块段 → 载体，供按位姿附近查询。
    private final Long2ObjectMap<List<CarrierId>> anchorsByPose = new Long2ObjectOpenHashMap<>();
    /** 按位姿附近查询载体时使用的区块段半径。*/
    static final int POSE_ANCHOR_RADIUS = 7;

    // 每载体最新位姿。
    private final Map<CarrierId, CarrierPose> poses = new HashMap<>();

    /** 插值用的上一个位姿；位姿未变或首次到达时不存在。*/
    private final Map<CarrierId, CarrierPose> previousPoses = new HashMap<>();

    /** 每载体最近一次收到位姿时的逻辑 tick，用于计算位姿年龄。*/
    private final Map<CarrierId, Long> poseTicks = new HashMap<>();

    /** 逻辑 tick 计数，每次 {@link #tick} 加一。*/
    private long now;

    /** 以快照整体替换索引内容；值为 {@code null} 的位姿被忽略。*/
    public void applySnapshot(ResourceKey<Level> dim, List<CarriedView> hosts, Map<CarrierId, CarrierPose> carrierPoses) {
        // Everything is wiped first, so a snapshot never mixes with earlier state; the dimension
        // is then taken from the snapshot without the first-dimension check that the incremental
        // methods use.
        bySection.clear();
        anchorsByPose.clear();
        poses.clear();
        previousPoses.clear();
        poseTicks.clear();
        dimension = dim;
        for (Map.Entry<CarrierId, CarrierPose> entry : carrierPoses.entrySet()) {
            if (entry.getValue() != null) {
                poses.put(entry.getKey(), entry.getValue());
                // Poses from a snapshot are stamped with the current tick, so their age starts at
                // 0.
                poseTicks.put(entry.getKey(), now);
            }
        }
        // Views are bucketed after poses are stored; the bucketing does not read poses, but
        // anchoring below does.
        for (CarriedView host : hosts) {
            put(host);
        }
        // Iterates every key, including those whose pose was null; anchor then finds no stored
        // pose and leaves that carrier unanchored.
        for (CarrierId carrier : carrierPoses.keySet()) {
            anchor(carrier);
        }
    }

    /** 更新载体位姿；{@code null} 位姿即 {@link #drop(CarrierId)} 该载体。维度不符时忽略。*/
    public void applyPose(ResourceKey<Level> dim, CarrierId carrier, @Nullable CarrierPose pose) {
        // A null pose drops the carrier before the dimension is checked, so it takes effect
        // whatever dimension is passed.
        if (pose == null) {
            drop(carrier);
            return;
        }
        if (!accepts(dim)) {
            return;
        }
        CarrierPose outgoing = poses.put(carrier, pose);
        // Compared by reference: resending the same pose instance clears the interpolation start,
        // so the carrier renders at rest instead of lerping from itself.
        if (outgoing != null && outgoing != pose) {
            // 位姿变化：旧位姿作为插值起点。
            previousPoses.put(carrier, outgoing);
        } else {
            previousPoses.remove(carrier);
        }
        poseTicks.put(carrier, now); // 记录本次位姿的 tick。
        anchor(carrier);
    }

    /** 增量：添加或替换单个宿主 view。维度不符时忽略。*/
    public void applyHost(ResourceKey<Level> dim, CarriedView host) {
        if (!accepts(dim)) {
            return;
        }
        // Removal must come first because put only replaces a match inside the bucket of the new
        // origin; if the origin moved to another section, the old view would otherwise stay in its
        // old bucket.
        remove(host);
        put(host);
        anchor(host.carrier());
    }

    /** 增量：删除该载体上给定本地坐标的 view，返回删除的 view 数。*/
    public int applyRemovals(CarrierId carrier, List<BlockPos> localPositions) {
        // A null carrier, null list or empty list removes nothing and returns 0.
        if (carrier == null || localPositions == null || localPositions.isEmpty()) {
            return 0;
        }
        // Positions are compared as packed longs; null entries are skipped, and duplicate
        // positions collapse in the set.
        Set<Long> wanted = new HashSet<>();
        for (BlockPos localPos : localPositions) {
            if (localPos != null) {
                wanted.add(localPos.asLong());
            }
        }
        int removed = 0;
        for (List<CarriedView> bucket : bySection.values()) {
            int before = bucket.size();
            // Every bucket is scanned, because a view's bucket depends on its origin, not on its
            // local position.
            bucket.removeIf(view -> view.carrier().equals(carrier)
                && wanted.contains(view.localPos().asLong()));
            removed += before - bucket.size();
        }
        if (removed > 0) {
            // Empty buckets are pruned only when something was removed; carrier anchors are left
            // as they are.
            bySection.long2ObjectEntrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
        return removed;
    }

    /** 按载体 + 本地坐标精确查找 view；找不到时返回 {@code null}。*/
    @Nullable
    public CarriedView atLocal(CarrierId carrier, BlockPos localPos) {
        // A linear scan over all buckets; the first match is returned, and put/remove keep at most
        // one view per carrier and local position in any one bucket.
        if (carrier == null || localPos == null) {
            return null;
        }
        for (List<CarriedView> bucket : bySection.values()) {
            for (CarriedView view : bucket) {
                if (view.carrier().equals(carrier) && view.localPos().equals(localPos)) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * 按本地坐标查找所有载体上的 view（不限载体）。
     *
     * @return 该本地坐标上的全部 view；{@code localPos} 为 {@code null} 时为空列表。
     */
    public List<CarriedView> atLocalCoordinate(BlockPos localPos) {
        // Matches views from any carrier, so several carriers sharing a local coordinate all
        // appear.
        List<CarriedView> out = new ArrayList<>();
        if (localPos == null) {
            return out;
        }
        for (List<CarriedView> bucket : bySection.values()) {
            for (CarriedView view : bucket) {
                if (view.localPos().equals(localPos)) {
                    out.add(view);
                }
            }
        }
        return out;
    }

    /** 删除与给定 view 同身份（carrier + localPos）的 view；不存在时不做任何事。*/
    public void removeHost(CarriedView host) {
        // Only carrier and localPos are compared, so the passed view's origin, at and slot do not
        // matter.
        remove(host);
    }

    /** 本地坐标（{@code asLong}）→ 所属载体，仅含 slot 非空的 view。*/
    public Map<Long, CarrierId> localHostIndex() {
        Map<Long, CarrierId> out = new HashMap<>();
        for (List<CarriedView> bucket : bySection.values()) {
            for (CarriedView view : bucket) {
                if (view.slot() == null) {
                    continue;
                }
                // If two carriers have a view at the same local position, the one visited later
                // overwrites the other; which one depends on map iteration order.
                out.put(view.localPos().asLong(), view.carrier());
            }
        }
        return out;
    }

    /* ---- dimension / pose registry ---- */

    @Nullable
    private ResourceKey<Level> dimension;

    /** 给定维度是否为当前索引的维度。*/
    public boolean acceptsDimension(@Nullable ResourceKey<Level> dim) {
        // Unlike accepts, this never adopts the dimension, so it returns false while the index has
        // none.
        return dim != null && dim.equals(dimension);
    }

    // 尚无维度时记住首个维度。
    private boolean accepts(ResourceKey<Level> dim) {
        // The first dimension seen by an incremental update becomes the index dimension; updates
        // for any other dimension are then ignored.
        if (dimension == null) {
            dimension = dim;
        }
        return dimension.equals(dim);
    }

    /** 清空索引并将逻辑 tick 归零。*/
    public void clear() {
        bySection.clear();
        anchorsByPose.clear();
        poses.clear();
        poseTicks.clear();
        dimension = null;
        // Resetting the counter restarts the time base that poseAge measures against.
        now = 0L;
    }

    /** 逻辑 tick 前进一步。*/
    public void tick() {
        now++;
    }

    /** 当前逻辑 tick。*/
    public long now() {
        return now;
    }

    /** 距上次收到位姿的 tick 数；无位姿时为 {@code -1}。*/
    public long poseAge(CarrierId carrier) {
        Long stamped = poseTicks.get(carrier);
        // Needs both a stamp and a stored pose. Example: stamped at tick 7 with now at 10 gives
        // age 3; a stamp ahead of now is clamped to 0.
        return stamped != null && poses.containsKey(carrier) ? Math.max(0L, now - stamped) : -1L;
    }

    /** 位姿是否缺失或年龄超过 {@code maxAgeTicks}（负值按 0 计）。*/
    public boolean isPoseStale(CarrierId carrier, long maxAgeTicks) {
        long age = poseAge(carrier);
        // With age 3: maxAgeTicks 2 is stale and 3 is not; maxAgeTicks -5 counts as 0, so only age
        // 0 passes.
        return age < 0L || age > Math.max(0L, maxAgeTicks);
    }

    /** 位姿已过期的载体快照，不修改索引。*/
    public List<CarrierId> staleCarriers(long maxAgeTicks) {
        List<CarrierId> out = new ArrayList<>();
        for (CarrierId carrier : poses.keySet()) {
            if (isPoseStale(carrier, maxAgeTicks)) {
                out.add(carrier);
            }
        }
        return out;
    }

    /** 通过 {@link #drop} 移除所有位姿过期的载体，返回被移除的 id。*/
    public List<CarrierId> expireStale(long maxAgeTicks) {
        // The stale ids are collected first because drop removes from poses, which could not be
        // changed while its key set is being iterated.
        List<CarrierId> stale = staleCarriers(maxAgeTicks);
        if (stale.isEmpty()) {
            return List.of();
        }
        List<CarrierId> dropped = new ArrayList<>(stale.size());
        for (CarrierId carrier : stale) {
            drop(carrier);
            dropped.add(carrier);
        }
        // Returns an unmodifiable copy.
        return List.copyOf(dropped);
    }

    /** 该载体的全部 view，每次返回新列表。*/
    public List<CarriedView> viewsOf(CarrierId carrier) {
        List<CarriedView> out = new ArrayList<>();
        for (List<CarriedView> bucket : bySection.values()) {
            for (CarriedView view : bucket) {
                if (view.carrier().equals(carrier)) {
                    out.add(view);
                }
            }
        }
        return out;
    }

    /** 无位姿载体上的 view 总数。*/
    public int hostsWithoutPose() {
        int total = 0;
        for (CarrierId carrier : carriersWithoutPose()) {
            // Each carrier costs a full scan of all buckets through viewsOf.
            total += viewsOf(carrier).size();
        }
        return total;
    }

    /** 有 view 但无位姿的非临时载体，按首次出现顺序，不含重复。*/
    public List<CarrierId> carriersWithoutPose() {
        List<CarrierId> out = new ArrayList<>();
        // The set only deduplicates; output order follows the bucket iteration order of the first
        // view seen for each carrier.
        Set<CarrierId> seen = new LinkedHashSet<>();
        for (List<CarriedView> bucket : bySection.values()) {
            for (CarriedView view : bucket) {
                if (!poses.containsKey(view.carrier())
                        && !CarrierIdentity.isProvisional(view.carrier())
                        && seen.add(view.carrier())) {
                    out.add(view.carrier());
                }
            }
        }
        return out;
    }

    /** 移除载体的位姿、锚点与全部 view。*/
    public void drop(CarrierId carrier) {
        poses.remove(carrier);
        previousPoses.remove(carrier);
        poseTicks.remove(carrier);
        unanchor(carrier);
        // Views are removed from every bucket, and buckets emptied by this are pruned on the next
        // line so section queries do not visit them.
        bySection.values().forEach(list -> list.removeIf(view -> view.carrier().equals(carrier)));
        bySection.long2ObjectEntrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /** 最新位姿。*/
    @Nullable
    public CarrierPose poseOf(CarrierId carrier) {
        return poses.get(carrier);
    }

    /** 在上一位姿与最新位姿之间按 {@code partialTick} 插值的位姿。*/
    @Nullable
    public CarrierPose poseOf(CarrierId carrier, double partialTick) {
        // previousPoses has no entry after a first pose or an unchanged pose, so lerp then gets
        // null as its start.
        return CarrierPose.lerp(partialTick, previousPoses.get(carrier), poses.get(carrier));
    }

    public boolean knows(CarrierId carrier) {
        return poses.containsKey(carrier);
    }

    @Nullable
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** 有位姿的载体数（非 view 数）。*/
    public int carrierCount() {
        return poses.size();
    }

    /** 有位姿的载体 id 副本。*/
    public List<CarrierId> carriers() {
        return new ArrayList<>(poses.keySet());
    }

    public Map<CarrierId, Long> poseAges() {
        // A linked map keeps the same order as iterating poses.
        Map<CarrierId, Long> out = new LinkedHashMap<>();
        for (CarrierId carrier : poses.keySet()) {
            out.put(carrier, poseAge(carrier));
        }
        return out;
    }

    /** 有位姿且 id 非临时的载体数。*/
    public int settledCarrierCount() {
        int total = 0;
        for (CarrierId carrier : poses.keySet()) {
            if (!CarrierIdentity.isProvisional(carrier)) total++;
        }
        return total;
    }

    /** 有位姿且 id 为临时的载体数。*/
    public int provisionalCarrierCount() {
        int total = 0;
        for (CarrierId carrier : poses.keySet()) {
            if (CarrierIdentity.isProvisional(carrier)) total++;
        }
        return total;
    }

    /** 遍历 origin 所在区块段距 {@code center} 不超过 {@code sectionRadius} 段的 view；维度不符时不做任何事。*/
    public void forEachNear(ResourceKey<Level> dim, BlockPos center, int sectionRadius, Consumer<CarriedView> action) {
        // The check never adopts a dimension, so an index with none yields nothing.
        if (dimension == null || !dimension.equals(dim)) {
            return;
        }
        // Block to section coordinate is an arithmetic shift by 4: block x 31 gives section 1 and
        // block x -1 gives section -1, so with radius 1 around block (0,64,0), an origin at x 40
        // (section 2) is skipped.
        int centerX = SectionPos.blockToSectionCoord(center.getX());
        int centerY = SectionPos.blockToSectionCoord(center.getY());
        int centerZ = SectionPos.blockToSectionCoord(center.getZ());
        for (Long2ObjectMap.Entry<List<CarriedView>> entry : bySection.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            // The distance is a cube in section units (largest axis difference), not a sphere.
            if (Math.abs(SectionPos.x(key) - centerX) > sectionRadius
                || Math.abs(SectionPos.y(key) - centerY) > sectionRadius
                || Math.abs(SectionPos.z(key) - centerZ) > sectionRadius) {
                continue;
            }
            for (CarriedView view : entry.getValue()) {
                action.accept(view);
            }
        }
    }

    /**
     * 遍历位姿锚点所在区块段距 {@code center} 不超过 {@code sectionRadius} 段的载体的全部 view；
     * 维度不符时不做任何事。
     */
    public void forEachCarrierNearPose(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                       Consumer<CarriedView> action) {
        if (dimension == null || !dimension.equals(dim)) {
            return;
        }
        int centerX = SectionPos.blockToSectionCoord(center.getX());
        int centerY = SectionPos.blockToSectionCoord(center.getY());
        int centerZ = SectionPos.blockToSectionCoord(center.getZ());
        for (Long2ObjectMap.Entry<List<CarrierId>> entry : anchorsByPose.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            if (Math.abs(SectionPos.x(key) - centerX) > sectionRadius
                || Math.abs(SectionPos.y(key) - centerY) > sectionRadius
                || Math.abs(SectionPos.z(key) - centerZ) > sectionRadius) {
                continue;
            }
            for (CarrierId carrier : entry.getValue()) {
                // Anchor buckets hold only ids, so each carrier's views are gathered by a full
                // scan of all view buckets.
                for (CarriedView view : viewsOf(carrier)) {
                    action.accept(view);
                }
            }
        }
    }

    // 将载体重新锚定到其当前位姿所在的区块段。
    private void anchor(CarrierId carrier) {
        // Unanchoring first keeps each carrier in at most one anchor bucket, so moving carriers
        // leave no stale anchors behind.
        unanchor(carrier);
        CarrierPose pose = poses.get(carrier);
        if (pose == null || pose.position() == null) return;
        long key = poseSectionKey(pose);
        List<CarrierId> bucket = anchorsByPose.computeIfAbsent(key, ignored -> new ArrayList<>());
        // The contains check stops a second copy of the carrier in the target bucket.
        if (!bucket.contains(carrier)) {
            bucket.add(carrier);
        }
    }

    /**
     * Scans every anchor bucket, because the old bucket of the carrier is not recorded.
     */
    private void unanchor(CarrierId carrier) {
        anchorsByPose.values().forEach(list -> list.remove(carrier));
        anchorsByPose.long2ObjectEntrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    /**
     * BlockPos.containing floors each coordinate: a pose at x -0.5 lies in block -1 and thus
     * section -1, while x 15.9 lies in block 15 and section 0.
     */
    private static long poseSectionKey(CarrierPose pose) {
        return SectionPos.asLong(
            BlockPos.containing(pose.position().x(), pose.position().y(), pose.position().z()));
    }

    /** 测试用：锚点桶中载体条目总数。*/
    int anchoredCarrierCount() {
        int n = 0;
        for (List<CarrierId> bucket : anchorsByPose.values()) n += bucket.size();
        return n;
    }

    /**
     * Returns a new flat list; changing it does not touch the buckets.
     */
    public List<CarriedView> all() {
        List<CarriedView> out = new ArrayList<>();
        for (List<CarriedView> bucket : bySection.values()) {
            out.addAll(bucket);
        }
        return out;
    }

    /** 以最新位姿（{@code partialTick = 1}）逐个回调 drawable。*/
    public void forEachDrawable(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                LandedHosts landed, List<CarriedView> expired, Consumer<Drawable> action) {
        // partialTick 1.0 is passed on to poseOf, so the stored latest pose is its target.
        forEachDrawable(dim, center, sectionRadius, landed, expired, 1.0, action);
    }

    /** 按 {@link #drawablesNear(ResourceKey, BlockPos, int, LandedHosts, List, double)} 的结果逐个回调 drawable。*/
    public void forEachDrawable(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                @Nullable LandedHosts landed, List<CarriedView> expired,
                                double partialTick, Consumer<Drawable> action) {
        // The full list is built before any callback runs, so the callback does not run during the
        // bucket iteration.
        for (Drawable drawable : drawablesNear(dim, center, sectionRadius, landed, expired, partialTick)) {
            action.accept(drawable);
        }
    }

    /**
     * 合并附近的 view、位姿附近载体的 view、落定宿主与过期 view，按身份去重后生成 drawable。
     * 维度不符时返回空列表。
     * @param landed 可为 {@code null}。
     */
    public List<Drawable> drawablesNear(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                        @Nullable LandedHosts landed, List<CarriedView> expired,
                                        double partialTick) {
        List<Drawable> out = new ArrayList<>();
        if (dimension == null || !dimension.equals(dim)) {
            return out;
        }
        // 按身份去重，区块段查询得到的 view 优先。
        Map<String, CarriedView> folded = new LinkedHashMap<>();
        Set<String> landedKeys = new HashSet<>();
        // Section matches come first; put plain overwrites an earlier entry with the same identity
        // key.
        forEachNear(dim, center, sectionRadius, view -> folded.put(identityOf(view), view));
        // 位姿附近载体的 view 仅在该身份尚未出现时加入。
        forEachCarrierNearPose(dim, center, POSE_ANCHOR_RADIUS, view -> folded.putIfAbsent(identityOf(view), view));
        if (landed != null && !landed.isEmpty()) {
            landed.forEachNear(center, sectionRadius, view -> {
                // 已有同身份 view 时不加入落定 view。
                String key = identityOf(view);
                // Only views that were actually inserted get their key recorded, so landed is true
                // just for drawables that came from the landed hosts.
                if (folded.putIfAbsent(key, view) == null) {
                    landedKeys.add(key);
                }
            });
        }
        // 过期 view 仅在身份未出现且 origin 在半径内时加入。
        for (CarriedView view : expired) {
            // Expired views never replace a live or landed view of the same identity.
            String key = identityOf(view);
            if (folded.containsKey(key)) {
                continue;
            }
            // Expired views come as a plain list, so they are range-filtered here with the same
            // cube test as the section query.
            if (withinRadius(view.origin(), center, sectionRadius)) {
                folded.put(key, view);
            }
        }
        for (Map.Entry<String, CarriedView> entry : folded.entrySet()) {
            CarriedView view = entry.getValue();
            // The pose is looked up when each drawable is built; if none is stored, the drawable
            // is a fallback and draws at origin, or at the landed position.
            out.add(new Drawable(view, poseOf(view.carrier(), partialTick), landedKeys.contains(entry.getKey())));
        }
        return out;
    }

    /** 以 {@code partialTick = 1} 调用 {@link #drawablesNear(ResourceKey, BlockPos, int, LandedHosts, List, double)}。*/
    public List<Drawable> drawablesNear(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                        @Nullable LandedHosts landed, List<CarriedView> expired) {
        return drawablesNear(dim, center, sectionRadius, landed, expired, 1.0);
    }

    /** 不含落定宿主的 {@link #drawablesNear(ResourceKey, BlockPos, int, LandedHosts, java.util.List)}。*/
    public List<Drawable> drawablesNear(ResourceKey<Level> dim, BlockPos center, int sectionRadius,
                                        List<CarriedView> expired) {
        return drawablesNear(dim, center, sectionRadius, null, expired);
    }

    /** view 的身份键：{@code shortId@localPos}。*/
    private static String identityOf(CarriedView view) {
        // The key is built from the carrier's shortId and the packed local position, so carriers
        // with the same shortId share identities in drawablesNear.
        return view.carrier().shortId() + "@" + view.localPos().asLong();
    }

    private static boolean withinRadius(BlockPos pos, BlockPos center, int sectionRadius) {
        // The same per-axis cube test as forEachNear, applied to a single block position.
        return Math.abs(SectionPos.blockToSectionCoord(pos.getX()) - SectionPos.blockToSectionCoord(center.getX())) <= sectionRadius
            && Math.abs(SectionPos.blockToSectionCoord(pos.getY()) - SectionPos.blockToSectionCoord(center.getY())) <= sectionRadius
            && Math.abs(SectionPos.blockToSectionCoord(pos.getZ()) - SectionPos.blockToSectionCoord(center.getZ())) <= sectionRadius;
    }

    /**
     * Sums all buckets, so it counts views, not carriers.
     */
    public int size() {
        int total = 0;
        for (List<CarriedView> bucket : bySection.values()) {
            total += bucket.size();
        }
        return total;
    }

    /**
     * 统计该载体的 view 中 origin 位于 {@code center} 周围 {@code radius} 段内的数量；
     * {@code radius} 为负或 {@code center} 为 {@code null} 时全部计入。
     */
    public SectionWalk sectionWalk(CarrierId carrier, @Nullable BlockPos center, int radius) {
        // Example: three views with one inside the radius gives walked 1, total 3, offered true;
        // if all three are outside, offered is false.
        List<CarriedView> hosts = viewsOf(carrier);
        int walked = 0;
        boolean anyInRadius = false;
        boolean anyOutOfRadius = false;
        if (hosts.isEmpty()) {
            // No views counts as offered, with zero counts.
            return new SectionWalk(0, 0, true);
        }
        for (CarriedView host : hosts) {
            // A negative radius or null center skips the range test, so every view counts as
            // walked.
            if (radius >= 0 && center != null && !withinRadius(host.origin(), center, radius)) {
                anyOutOfRadius = true;
                continue;
            }
            walked++;
            anyInRadius = true;
        }
        int size = hosts.size();
        // 至少一个在半径内，或没有任何一个在半径外，即视为已提供。
        boolean offered = anyInRadius || !anyOutOfRadius;
        // offered is false only when views exist and all of them are outside the radius.
        return new SectionWalk(walked, size, offered);
    }

    /** {@link #sectionWalk} 的结果：半径内的 view 数、该载体 view 总数、是否已提供。*/
    public record SectionWalk(int walkedHosts, int totalHosts, boolean offered) {
    }

    /* ---- 内部 bucket ops ---- */

    private void put(CarriedView host) {
        // The bucket key comes from origin, so changing a view's origin moves it to a different
        // bucket.
        long key = SectionPos.asLong(host.origin());
        List<CarriedView> bucket = bySection.computeIfAbsent(key, ignored -> new ArrayList<>());
        // 同身份（carrier + localPos）的 view 原位替换，不重复添加。
        for (int i = 0; i < bucket.size(); i++) {
            CarriedView existing = bucket.get(i);
            // Identity uses equals on carrier and localPos, unlike identityOf, which uses the
            // shortId string.
            if (existing.carrier().equals(host.carrier()) && existing.localPos().equals(host.localPos())) {
                bucket.set(i, host);
                return;
            }
        }
        // New identities are appended, so views in a bucket keep their insertion order.
        bucket.add(host);
    }

    /**
     * Scans every bucket because the stored view's origin may differ from the one given, then
     * prunes buckets left empty.
     */
    private void remove(CarriedView host) {
        bySection.values().forEach(bucket -> bucket.removeIf(view -> view.carrier().equals(host.carrier())
            && view.localPos().equals(host.localPos())));
        bySection.long2ObjectEntrySet().removeIf(entry -> entry.getValue().isEmpty());
    }
}
