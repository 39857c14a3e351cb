/*
 * Keeps the runtime state of the numbered plots in one pocket dimension: which indices are in use,
 * the chunk tickets that keep them loaded, a shared column/pocket budget, and the signals injected
 * into each plot. Instances are cached per dimension in a static map. of() creates one, and on
 * first use restore() rebuilds plots from the saved PocketPlots table, drops any that no longer
 * fit the budget, then sweeps plots whose owner no longer claims them. claim() gets budget
 * (reclaiming other plots if refused), allocates an index, records the owner in the save and adds
 * tickets; release() undoes each of those steps. reown() and noteTravelling() move ownership using
 * a travelling stamp, so a moving block keeps its plot. injectedStrength() is a static lookup
 * behind a flag that is recomputed whenever injections change.
 */
package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.PlotAllocator;
import com.sellatra.redstonecircuit.structure.PocketBudget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;

import org.jetbrains.annotations.Nullable;

/**
 * 一个口袋维度里所有区号的运行时状态。区号记录存在 {@link PocketPlots} 里，
 * {@link #restore()} 在首次取用时把它们重建回内存。
 */
public final class PocketSpace {

    /** 区号票据的加载距离。 */
    public static final int TICKING_DISTANCE = 2;

    /** 每个区号一张区块票据，以区号为票据值。 */
    private static final TicketType<Integer> PLOT_TICKET =
            TicketType.create("redstonecircuit:structure_plot", Integer::compareTo);

    /** 按维度缓存的口袋空间，服务端停止时由 {@link #forgetAll()} 清空。 */
    private static final Map<ResourceKey<Level>, PocketSpace> SPACES = new HashMap<>();

    /**
     * The pocket dimension itself; every origin, ticket and block clear happens in this level.
     */
    private final ServerLevel level;
    /**
     * Hands out plot indices; restore() reserves the saved ones and release() frees them, so a
     * freed index can be reused by a later claim.
     */
    private final PlotAllocator allocator = new PlotAllocator();
    /**
     * Counts columns and pockets in use. Every claim and restore takes from it, and only release()
     * gives back.
     */
    private final PocketBudget budget;
    /**
     * Plots known in memory, keyed by index. A saved entry can exist without a plot here, which is
     * why hasPlot() and release() check both.
     */
    private final Map<Integer, Plot> plots = new HashMap<>();
    /** 正在写入格子内容的区号；挑选无主区号回收时会跳过它们。 */
    private final Set<Integer> writing = new HashSet<>();
    /**
     * Created lazily by injection() and dropped by release(); its contents decide the static
     * anyInjection flag.
     */
    private final Map<Integer, PocketInjection> injections = new HashMap<>();
    /** 每个区号最后一次被使用的游戏刻，用来挑选空闲最久的区号回收。 */
    private long[] lastUse = new long[0];
    /** 每个区号上次检查票据的游戏刻。 */
    private long[] lastTicketAt = new long[0];
    /** {@link #assertTickets} 对同一区号的最短检查间隔。 */
    private static final int TICKET_CHECK_TICKS = 20;
    /** 上次记下“拿不出预算”日志的游戏刻。 */
    private long lastRefusalLog = -200L;

    /** 一次分配预算不够时，最多回收这么多个区号。 */
    private static final int RECLAIM_PER_CLAIM = 4;
    /** 持有者仍认着的区号至少空闲这么久才会被回收。 */
    private static final long IDLE_EVICT_TICKS = 100L;
    /** “连还都还不出而拒绝”那条日志每空间每这么久最多记一次。 */
    private static final int REFUSAL_LOG_TICKS = 200;

    /** 有没有任何口袋空间还挂着非空的注入：{@link #injectedStrength} 先查这个。 */
    private static boolean anyInjection;

    /** 区号被标记为随方块移动之后，这么多游戏刻内仍算在路上。 */
    public static final long TRAVEL_LEASE_TICKS = 120000L;

    /**
     * Budget limits are read from config only here, so a cached space keeps its limits until
     * forgetAll() drops it.
     */
    private PocketSpace(ServerLevel level) {
        this.level = level;
        this.budget = new PocketBudget(RCConfig.structureMaxLoadedColumns(), RCConfig.structureMaxLoadedPockets());
    }

    /** 已签发的一块区号。{@code origin} 是结构的角，有外壳时外壳从它向外多出一格。 */
    public record Plot(int index, BlockPos origin, int size, boolean shell, int columns) {}

    /** {@link #claim} 的结果：拒绝时 {@code plot} 为 {@code null}，{@code refusal} 给出原因。 */
    public record Plotted(@Nullable Plot plot, String refusal) {
        /**
         * On success claim() passes an empty refusal string, so callers should test this method
         * rather than the string.
         */
        public boolean allowed() { return plot != null; }
        @Nullable
        public Plot plot() { return plot; }
    }

    /**
     * restore() runs on every call but returns at once after the first, so only the first lookup
     * per cached space reloads the save.
     */
    public static PocketSpace of(ServerLevel level) {
        PocketSpace space = SPACES.computeIfAbsent(level.dimension(), dim -> new PocketSpace(level));
        space.restore();
        return space;
    }

    /** 当前服务端上的口袋空间；口袋维度不存在时为 {@code null}。 */
    @Nullable
    public static PocketSpace pocket(MinecraftServer server) {
        // With no pocket dimension there is nothing to cache, so no space is created.
        ServerLevel level = PocketDimension.of(server);
        return level == null ? null : of(level);
    }

    /**
     * 首次取用时把存档里的区号重新领回来。预算限额来自配置，放不下的区号当场清掉。
     */
    private void restore() {
        // restored is set before any work, so later of() calls skip the reload even if the save
        // was empty.
        if (restored) {
            return;
        }
        restored = true;
        saved = PocketPlots.get(level);
        for (var entry : saved.entries().entrySet()) {
            int index = entry.getKey();
            PocketPlots.Entry claim = entry.getValue();
            // Plots are cubes, so the longest edge of the saved size becomes the plot size; for
            // example a saved 5×3×4 would give size 5.
            int longest = Math.max(claim.size().getX(), Math.max(claim.size().getY(), claim.size().getZ()));
            // Entries take budget in map iteration order, so when limits shrink, the entries
            // reached after the budget fills are the ones cleared.
            PocketBudget.Verdict verdict = budget.tryClaim(claim.columns());
            if (!verdict.allowed()) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} no longer fits the budget, clearing it ({})", index, verdict.reason());
                }
                // The entry was never reserved with the allocator, so after removal its index is
                // free for new claims.
                clearBlocks(index, claim.size(), claim.shell());
                saved.remove(index);
                continue;
            }
            Plot plot = new Plot(index, originOf(index), longest, claim.shell(), claim.columns());
            plots.put(index, plot);
            // Reserving keeps allocate() from handing out this index again while the restored plot
            // holds it.
            allocator.reserve(index);
            ticket(plot, true);
        }
        // The sweep runs only after every plot is back in memory, so release() can find each
        // plot's budget and tickets and return them.
        sweep();
        if (RCConfig.debugLog() && !plots.isEmpty()) {
            RCConfig.LOGGER.info("[redstonecircuit] pocket: restored {} plot(s) in {}",
                    plots.size(), level.dimension().location());
        }
    }

    /** 存档里的区号表。 */
    @Nullable
    private PocketPlots saved;

    /**
     * Guards restore(); cleared only by dropping the whole space in forgetAll().
     */
    private boolean restored;

    /** 回收持有者已经不认的区号，返回被释放的区号。 */
    public List<Integer> sweep() {
        List<Integer> released = new ArrayList<>();
        // Before restore() has loaded the save there are no records to judge, so nothing is
        // released.
        if (saved == null) {
            return released;
        }
        for (var entry : saved.entries().entrySet()) {
            if (ownerIsGone(entry.getKey(), entry.getValue())) {
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} has no owner any more, reclaiming it",
                            entry.getKey());
                }
                // Blocks are cleared first because release() removes the saved entry that holds
                // the size and shell flag.
                clearBlocks(entry.getKey(), entry.getValue().size(), entry.getValue().shell());
                release(entry.getKey());
                released.add(entry.getKey());
            }
        }
        return released;
    }

    /** 持有者是否已经不认这个区号。持有者的维度不存在时算作不认。 */
    private boolean ownerIsGone(int plot, PocketPlots.Entry claim) {
        // The checks run in order: a missing owner dimension means gone, a live travelling lease
        // means kept, an unloaded owner chunk means kept, and otherwise the plot is gone unless
        // the block there still points at this index.
        MinecraftServer server = level.getServer();
        ServerLevel owner = server == null ? null : server.getLevel(claim.ownerDimension());
        if (owner == null) {
            return true;
        }
        long now = level.getGameTime();
        // 正在路上的区号不回收。
        if (claim.travelling(now, PocketSpace.TRAVEL_LEASE_TICKS)) {
            return false;
        }
        if (!owner.isLoaded(claim.ownerPos())) {
            return false; // 持有者所在区块没加载，先不下结论。
        }
        // A block entity of another type, or a structure pointing at another index, both count as
        // gone.
        return !(owner.getBlockEntity(claim.ownerPos()) instanceof StructureBlockEntity product)
                || product.plotIndex() != plot;
    }

    /** 这个区号是否正随它的方块在路上（租约未过期）。 */
    public static boolean awayFromHome(ServerLevel owner, int plot) {
        // Static and reading the saved table directly, so it works without a cached space; the
        // lease is measured against the pocket dimension's game time.
        ServerLevel pocket = PocketDimension.of(owner.getServer());
        if (pocket == null) {
            return false;
        }
        PocketPlots.Entry claim = PocketPlots.get(pocket).entry(plot);
        return claim != null && claim.travelling(pocket.getGameTime(), PocketSpace.TRAVEL_LEASE_TICKS);
    }

    /** 给持有者对得上、且当前不在路上的第一个区号打上在路上的戳。 */
    public boolean noteTravelling(ResourceKey<Level> ownerDimension, BlockPos ownerPos, long gameTime) {
        // Only the first matching entry in iteration order is stamped; it returns false when every
        // match is already inside its lease.
        PocketPlots plots = savedPlots();
        for (var entry : plots.entries().entrySet()) {
            PocketPlots.Entry claim = entry.getValue();
            if (claim.ownerDimension().equals(ownerDimension) && claim.ownerPos().equals(ownerPos)
                    && !claim.travelling(gameTime, PocketSpace.TRAVEL_LEASE_TICKS)) {
                plots.put(entry.getKey(), claim.travelling(gameTime));
                if (RCConfig.debugLog()) {
                    RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} is travelling with the block that left {} at {}",
                            entry.getKey(), ownerDimension.location(), ownerPos.toShortString());
                }
                return true;
            }
        }
        return false;
    }

    /** 把一个区号认给新的持有者位置；记录有变化时返回 {@code true}。 */
    public boolean reown(int plot, ResourceKey<Level> ownerDimension, BlockPos ownerPos, @Nullable UUID structureId) {
        // Unknown plots are left alone and report no change.
        PocketPlots plots = savedPlots();
        PocketPlots.Entry claim = plots.entry(plot);
        if (claim == null) {
            return false;
        }
        // Same owner position: the tickets are re-checked (rate-limited) and any travelling stamp
        // is cleared, which counts as a change.
        if (claim.ownerDimension().equals(ownerDimension) && claim.ownerPos().equals(ownerPos)) {
            assertTickets(plot);
            // 回到原位时摘掉在路上的戳。
            if (claim.travellingSince() != 0L) {
                plots.put(plot, claim.standingAt(ownerDimension, ownerPos));
                return true;
            }
            return false;
        }
        // 在路上的区号直接认给新位置。
        if (claim.travellingSince() != 0L) {
            plots.put(plot, claim.standingAt(ownerDimension, ownerPos));
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} came home to {} in {}",
                        plot, ownerPos.toShortString(), ownerDimension.location());
            }
            return true;
        }
        // 否则只有旧位置上仍是同一个结构，或者旧持有者已经不认它时才换手。
        if (!sameStructureAt(claim, structureId) && !ownerIsGone(plot, claim)) {
            return false;
        }
        plots.put(plot, claim.standingAt(ownerDimension, ownerPos));
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} changed hands from {} in {} to {} in {} (the block moved)",
                    plot, claim.ownerPos().toShortString(), claim.ownerDimension().location(),
                    ownerPos.toShortString(), ownerDimension.location());
        }
        return true;
    }

    /** 记录里的持有者位置上是否仍是同一个结构（按 {@code structureId} 比较）。 */
    private boolean sameStructureAt(PocketPlots.Entry claim, @Nullable UUID structureId) {
        // With no id to compare, or with the old spot not loaded, the answer is false.
        if (structureId == null) {
            return false;
        }
        MinecraftServer server = level.getServer();
        ServerLevel owner = server == null ? null : server.getLevel(claim.ownerDimension());
        if (owner == null || !owner.isLoaded(claim.ownerPos())) {
            return false;
        }
        return owner.getBlockEntity(claim.ownerPos()) instanceof StructureBlockEntity product
                && structureId.equals(product.structureId());
    }

    /** 给一个结构分配区号；预算不够时先尝试回收别的区号。 */
    public Plotted claim(int size, boolean shell, ResourceKey<Level> ownerDimension, BlockPos ownerPos) {
        // Columns depend on size and shell together; the same count is stored in the plot and
        // returned to the budget on release.
        int columns = PlotAllocator.columnsNeeded(size, shell);
        PocketBudget.Verdict verdict = budget.tryClaim(columns);
        // Up to RECLAIM_PER_CLAIM (4) plots are handed back, one per retry, and the loop stops
        // early once handBackOnePlot() finds nothing to take.
        for (int attempt = 0; !verdict.allowed() && attempt < RECLAIM_PER_CLAIM && handBackOnePlot(); attempt++) {
            verdict = budget.tryClaim(columns);
        }
        if (!verdict.allowed()) {
            long now = level.getGameTime();
            // lastRefusalLog starts at -200, so a refusal at tick 0 already logs (0 − (−200) =
            // 200); after that, at most one line per 200 ticks.
            if (RCConfig.debugLog() && now - lastRefusalLog >= REFUSAL_LOG_TICKS) {
                lastRefusalLog = now;
                RCConfig.LOGGER.info("[redstonecircuit] pocket: refused a {}\u00b3 structure in {} - " +
                                "nothing could be handed back either: {}", size, level.dimension().location(), verdict.reason());
            }
            return new Plotted(null, verdict.reason());
        }
        // The index is taken only after the budget accepts, so a refused claim leaves the
        // allocator untouched.
        int index = allocator.allocate();
        Plot plot = new Plot(index, originOf(index), size, shell, columns);
        plots.put(index, plot);
        touch(index); // 新区号算作刚用过，免得马上被当作空闲区号回收。
        // A reused index may still carry a writing mark from its previous holder; clearing it lets
        // the new plot be judged normally.
        writing.remove(index);
        // The saved size is a cube, which restore() reads back through its longest edge.
        savedPlots().put(index, new PocketPlots.Entry(ownerDimension, ownerPos, new Vec3i(size, size, size), shell, columns));
        ticket(plot, true);
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] pocket: plot {} at {} for a {}\u00b3 structure, {} column(s), " +
                            "{} pocket(s) and {}/{} column(s) in use",
                    index, plot.origin().toShortString(), size, columns,
                    budget.usedPockets(), budget.usedColumns(), budget.maxColumns());
        }
        return new Plotted(plot, "");
    }

    /** 内存里或存档里有这个区号。 */
    public boolean hasPlot(int index) {
        // Negative indices are the owner's "no plot" marker and never match.
        return index >= 0 && (plots.containsKey(index) || savedPlots().entry(index) != null);
    }

    /**
     * 回收一个区号来腾出预算：先不考虑持有者就在本维度里的区号，找不到再放宽。
     */
    public boolean handBackOnePlot() {
        // The first pass skips plots owned from inside this pocket dimension; only when nothing
        // else qualifies are those considered.
        Integer victim = pickReclaimable(false);
        if (victim == null) {
            victim = pickReclaimable(true);
        }
        if (victim == null) {
            return false;
        }
        PocketPlots.Entry claim = savedPlots().entry(victim);
        // 先清掉格子里的方块，再释放区号。
        if (claim != null) {
            // Without a saved entry the size is unknown, so blocks stay and release() still frees
            // the in-memory plot and its budget.
            clearBlocks(victim, claim.size(), claim.shell());
        }
        // This line is logged even with debug logging off.
        RCConfig.LOGGER.info(
                "[redstonecircuit] pocket: plot {} was handed back to make room for a new structure ({})",
                victim, claim == null ? "no record left behind it"
                        : claim.travellingSince() != 0L ? "its block was stamped travelling at " + claim.travellingSince()
                        : "nothing answers for it at " + claim.ownerPos().toShortString());
        // The result is true unless neither memory nor the save held the victim.
        return release(victim);
    }

    /** 标记区号正在写入，挑选无主区号时跳过它。 */
    public void beginWriting(int index) {
        // The mark only protects a plot in the "dead" category of pickReclaimable(); travelling,
        // unloaded and idle plots can still be picked.
        writing.add(index);
    }

    public void endWriting(int index) {
        writing.remove(index);
    }

    /**
     * 挑选可回收的区号，优先级：无主的 &gt; 在路上最久的 &gt; 持有者未加载的 &gt; 空闲最久的。
     */
    @Nullable
    private Integer pickReclaimable(boolean nestedOwnersAllowed) {
        // Every entry falls into at most one category; the first non-empty category in priority
        // order wins.
        MinecraftServer server = level.getServer();
        long now = level.getGameTime();
        Integer dead = null;
        Integer travelling = null;
        long travellingSince = Long.MAX_VALUE;
        Integer unloaded = null;
        Integer idle = null;
        long idleSince = Long.MAX_VALUE;
        for (var entry : savedPlots().entries().entrySet()) {
            int index = entry.getKey();
            PocketPlots.Entry claim = entry.getValue();
            if (!nestedOwnersAllowed && claim.ownerDimension().equals(level.dimension())) {
                continue;
            }
            // Any nonzero stamp counts, whether or not the lease has expired; the smallest stamp
            // is the one travelling longest.
            if (claim.travellingSince() != 0L) {
                if (claim.travellingSince() < travellingSince) {
                    travellingSince = claim.travellingSince();
                    travelling = index;
                }
                continue;
            }
            ServerLevel owner = server == null ? null : server.getLevel(claim.ownerDimension());
            // A missing owner dimension lands here, not in the dead category, unlike in
            // ownerIsGone().
            if (owner == null || !owner.isLoaded(claim.ownerPos())) {
                // Only the first unloaded entry seen is kept, not the oldest.
                if (unloaded == null) {
                    unloaded = index;
                }
                continue;
            }
            // An index never touched reads as used at tick 0, which makes it the idlest candidate.
            long used = index < lastUse.length ? lastUse[index] : 0L;
            if (owner.getBlockEntity(claim.ownerPos()) instanceof StructureBlockEntity product
                    && product.plotIndex() == index) {
                // Idle means more than 100 ticks since last use; for example, at tick 500 a plot
                // used at tick 350 qualifies (150 > 100), while one used at tick 450 does not.
                if (now - used > IDLE_EVICT_TICKS && used < idleSince) {
                    idleSince = used;
                    idle = index;
                }
                continue;
            }
            // 持有者已加载却不认这个区号：无主，正在写入的除外。
            if (dead == null && !writing.contains(index)) {
                dead = index;
            }
        }
        if (dead != null) {
            return dead;
        }
        if (travelling != null) {
            return travelling;
        }
        if (unloaded != null) {
            return unloaded;
        }
        return idle;
    }

    /** 释放区号：去掉票据、预算和存档记录，并通知仍认着它的持有者。 */
    public boolean release(int index) {
        // Both maps are emptied first, so a plot that exists in only one of them is still
        // released.
        Plot plot = plots.remove(index);
        PocketPlots.Entry claim = savedPlots().remove(index);
        injections.remove(index);
        writing.remove(index);
        // The removed ledger may have been the last non-empty one, so the static flag is
        // recomputed.
        refreshInjectionGate();
        if (plot == null && claim == null) {
            return false;
        }
        forgetOwner(claim, index);
        // Budget is returned with the in-memory column count when present, otherwise with the
        // saved one, so it is returned exactly once.
        if (plot != null) {
            ticket(plot, false);
            budget.release(plot.columns());
        } else {
            budget.release(claim.columns());
        }
        allocator.free(index);
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info("[redstonecircuit] pocket: released plot {} in {}, {} pocket(s) and {}/{} column(s) still in use",
                    index, level.dimension().location(), budget.usedPockets(),
                    budget.usedColumns(), budget.maxColumns());
        }
        return true;
    }

    /** 持有者已加载且仍认着这个区号时，把它的区号置为 -1。 */
    private void forgetOwner(@Nullable PocketPlots.Entry claim, int index) {
        // Only a loaded owner that still points at this exact index is reset; any other block is
        // left as it is.
        if (claim == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        ServerLevel owner = server == null ? null : server.getLevel(claim.ownerDimension());
        if (owner == null || !owner.isLoaded(claim.ownerPos())) {
            return;
        }
        if (owner.getBlockEntity(claim.ownerPos()) instanceof StructureBlockEntity product
                && product.plotIndex() == index) {
            if (RCConfig.debugLog()) {
                RCConfig.LOGGER.info("[redstonecircuit] pocket: the structure at {} lost plot {}," +
                                " so it is told (it will ask for another one on its next tick)",
                        claim.ownerPos().toShortString(), index);
            }
            // With its index at -1 the structure no longer matches this plot, so later ownership
            // checks treat the plot as unowned.
            product.setPlotIndex(-1);
        }
    }

    /** 把区号的格子（含外壳）清成空气，并清掉其中的内部红石记录。 */
    public void clearBlocks(int index, Vec3i size, boolean shell) {
        // The span grows by 2 with a shell; for example, size 8 with a shell clears a 10³ cube
        // that starts one block below and beside the origin.
        int longest = Math.max(size.getX(), Math.max(size.getY(), size.getZ()));
        int span = longest + (shell ? 2 : 0);
        BlockPos origin = originOf(index);
        if (shell) {
            origin = origin.offset(-1, -1, -1);
        }
        InnerRedstoneStore store = InnerRedstoneStore.get(level);
        for (int y = 0; y < span; y++) {
            for (int z = 0; z < span; z++) {
                for (int x = 0; x < span; x++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        // Flag 3 updates neighbours and clients; cells that are already air are
                        // skipped.
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                    if (store.get(pos) != null) {
                        store.remove(pos);
                    }
                }
            }
        }
        // The store is marked dirty once after the whole cube, not per removed entry.
        store.markDirty();
    }

    /** 存档里的区号表，按需取用。 */
    private PocketPlots savedPlots() {
        // Lets methods that run before restore() still reach the save; restore() assigns the same
        // table.
        if (saved == null) {
            saved = PocketPlots.get(level);
        }
        return saved;
    }

    /** 按给定的原点和列数给区号加上或去掉票据。 */
    public void ticket(int key, BlockPos origin, int columns, boolean add) {
        // The size is irrelevant here because the ticket code reads only index, origin and
        // columns.
        ticket(new Plot(key, origin, 0, false, columns), add);
    }

    /** 给区号覆盖的区块加上或去掉票据。 */
    private void ticket(Plot plot, boolean add) {
        // Plots are taken as square column groups: 4 columns give a 2×2 block of chunks starting
        // at the origin's chunk, and the truncated root means 5 columns also give 2×2.
        int side = (int) Math.sqrt(plot.columns());
        ChunkPos base = new ChunkPos(Math.floorDiv(plot.origin().getX(), 16),
                Math.floorDiv(plot.origin().getZ(), 16));
        for (int dx = 0; dx < side; dx++) {
            for (int dz = 0; dz < side; dz++) {
                ChunkPos pos = new ChunkPos(base.x + dx, base.z + dz);
                if (add) {
                    // The plot index is the ticket value, so removal matches the ticket that was
                    // added.
                    level.getChunkSource().addRegionTicket(PLOT_TICKET, pos, TICKING_DISTANCE, plot.index());
                } else {
                    level.getChunkSource().removeRegionTicket(PLOT_TICKET, pos, TICKING_DISTANCE, plot.index());
                }
            }
        }
    }

    /** 从来源维度同步时间和天气。 */
    public void syncEnvironmentFrom(ServerLevel source) {
        // Only a differing value is written, so in-sync ticks do no work.
        if (level.getDayTime() != source.getDayTime()) {
            level.setDayTime(source.getDayTime());
        }
        // Weather is copied only when both sides expose server level data.
        if (!(source.getLevelData() instanceof ServerLevelData from)
                || !(level.getLevelData() instanceof ServerLevelData to)) {
            return;
        }
        boolean same = from.isRaining() == to.isRaining()
                && from.isThundering() == to.isThundering()
                && from.getRainTime() == to.getRainTime();
        if (same) {
            return;
        }
        // setWeatherParameters takes no thunder time, so the source's thunder time is copied onto
        // the data afterwards.
        level.setWeatherParameters(from.getClearWeatherTime(), from.getRainTime(), from.isRaining(), from.isThundering());
        to.setThunderTime(from.getThunderTime());
    }

    /** 区号的原点。 */
    public static BlockPos originOf(int index) {
        // Every plot starts at y = 0; x and z come from the allocator's grid, which indexAt() maps
        // back to an index.
        return new BlockPos(PlotAllocator.originX(index), 0, PlotAllocator.originZ(index));
    }

    /** 区号的注入记录，区号不存在时为 {@code null}；取用时记一次使用。 */
    @Nullable
    public PocketInjection injection(int index) {
        // Only in-memory plots get a ledger, so a plot known only from the save returns null.
        if (!plots.containsKey(index)) {
            return null;
        }
        // Each lookup counts as use, which keeps an active plot out of idle reclaiming.
        touch(index);
        return injections.computeIfAbsent(index, key -> new PocketInjection());
    }

    /**
     * 区号所在位置不在 tick 时把票据补回去；同一区号至少隔 {@link #TICKET_CHECK_TICKS} 才检查一次。
     */
    private void assertTickets(int index) {
        // Only plots in memory are checked.
        Plot plot = plots.get(index);
        if (plot == null) {
            return;
        }
        long now = level.getGameTime();
        long last = index < lastTicketAt.length ? lastTicketAt[index] : 0L;
        // The last check is 0 until recorded, so during the first 20 ticks of game time nothing is
        // checked.
        if (now - last < TICKET_CHECK_TICKS) {
            return;
        }
        if (index >= lastTicketAt.length) {
            // The array grows to at least twice its length plus 8; for example, length 0 and index
            // 3 give 8.
            lastTicketAt = Arrays.copyOf(lastTicketAt, Math.max(index + 1, lastTicketAt.length * 2 + 8));
        }
        // The time is stored before the tick test, so even a failed check waits another 20 ticks.
        lastTicketAt[index] = now;
        if (level.shouldTickBlocksAt(plot.origin())) {
            return;
        }
        PocketPlots.Entry claim = savedPlots().entry(index);
        RCConfig.LOGGER.info(
                "[redstonecircuit] pocket: plot {} at {} was NOT ticking in {}, so its tickets are put back " +
                        "(its record says travelling={})",
                index, plot.origin().toShortString(), level.dimension().location(),
                claim != null && claim.travellingSince() != 0L);
        // This warning is logged even with debug logging off.
        ticket(plot, true);
    }

    /** 记下区号最后一次被使用的游戏刻。 */
    public void touch(int index) {
        // Negative indices mean "no plot" and are ignored.
        if (index < 0) {
            return;
        }
        if (index >= lastUse.length) {
            lastUse = Arrays.copyOf(lastUse, Math.max(index + 1, lastUse.length * 2 + 8));
        }
        // lastUse is read by pickReclaimable() to find the plot idle the longest.
        lastUse[index] = level.getGameTime();
    }

    /**
     * 把各个面上的信号注入区号。
     * @return 注入强度发生变化的格子数
     */
    public int applyInjection(int index, Map<Direction, List<ActivationTable.FaceEntry>> faces,
                              int[] faceSignals) {
        // The face table and signal array are wrapped into sources and handled by the general
        // overload.
        return applyInjection(index, PocketInjection.Sources.faces(faces, faceSignals));
    }

    /** 更新区号的注入记录，并通知变化格子及其邻居；返回变化的格子数。 */
    public int applyInjection(int index, PocketInjection.Sources sources) {
        Plot plot = plots.get(index);
        // injection() also marks the plot as used and creates its ledger on first use.
        PocketInjection ledger = injection(index);
        if (plot == null || ledger == null) {
            return 0;
        }
        // The ledger returns the local positions whose strength changed; the tick limit comes from
        // config on each call.
        List<BlockPos> changed = ledger.update(sources, level.getGameTime(),
                RCConfig.structureInjectionLimitTicks());
        if (changed.isEmpty()) {
            return 0;
        }
        // The gate is refreshed only when something changed, because an unchanged ledger cannot
        // change whether any injection is non-empty.
        refreshInjectionGate();
        for (BlockPos local : changed) {
            // Positions are local to the plot, so they are moved by its origin before notifying.
            BlockPos cell = plot.origin().offset(local);
            Block block = level.getBlockState(cell).getBlock();
            level.updateNeighborsAt(cell, block);
            // Both neighbours and the cell itself are notified so that blocks reading injected
            // strength react at once.
            level.neighborChanged(cell, block, cell);
        }
        return changed.size();
    }

    /** 注入到该位置的信号强度；不在任何有注入的区号内时为 0。 */
    private int injectedAt(BlockPos pos) {
        // A negative index means the column lies outside every plot.
        int index = PlotAllocator.indexAt(pos.getX(), pos.getZ());
        if (index < 0) {
            return 0;
        }
        PocketInjection ledger = injections.get(index);
        Plot plot = plots.get(index);
        if (ledger == null || plot == null) {
            return 0;
        }
        int localX = pos.getX() - plot.origin().getX();
        int localY = pos.getY() - plot.origin().getY();
        int localZ = pos.getZ() - plot.origin().getZ();
        // Only the cube from the origin up to size is covered, so shell blocks outside it read 0;
        // for size 8, local y = 8 is already outside.
        if (localX < 0 || localY < 0 || localZ < 0
                || localX >= plot.size() || localY >= plot.size() || localZ >= plot.size()) {
            return 0;
        }
        return ledger.strengthAt(localX, localY, localZ);
    }

    /** 给定维度里 {@code pos} 处被注入的信号强度。 */
    public static int injectedStrength(ServerLevel level, BlockPos pos) {
        // While no ledger holds a signal, the lookup ends here without touching the map.
        if (!anyInjection) {
            return 0;
        }
        PocketSpace space = SPACES.get(level.dimension());
        // Only dimensions with a cached space can have injections.
        return space == null ? 0 : space.injectedAt(pos);
    }

    /** 重新计算是否还有任何口袋空间挂着非空注入。 */
    private static void refreshInjectionGate() {
        // It stops at the first non-empty ledger in any space; the flag becomes false only after
        // all of them have been scanned.
        for (PocketSpace space : SPACES.values()) {
            for (PocketInjection ledger : space.injections.values()) {
                if (!ledger.isEmpty()) {
                    anyInjection = true;
                    return;
                }
            }
        }
        anyInjection = false;
    }

    public ServerLevel level() {
        return level;
    }

    public PlotAllocator allocator() {
        return allocator;
    }

    public PocketBudget budget() {
        return budget;
    }

    public Map<Integer, Plot> plots() {
        // Callers get an immutable copy, so they cannot change the internal map.
        return Map.copyOf(plots);
    }

    /** 清空所有口袋空间，服务端停止时调用。 */
    public static void forgetAll() {
        // The next of() builds a fresh space and restores it from the save again.
        SPACES.clear();
        anyInjection = false;
    }

    /** @return 升序排列的活区号。 */
    public List<Integer> livePlots() {
        // Only in-memory plots are listed, not entries known only from the save.
        List<Integer> indices = new ArrayList<>(plots.keySet());
        indices.sort(Comparator.naturalOrder());
        return indices;
    }
}
