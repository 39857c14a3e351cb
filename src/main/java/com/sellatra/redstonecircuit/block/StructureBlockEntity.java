package com.sellatra.redstonecircuit.block;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.carrier.ProductFrame;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.logic.InnerRedstoneNetwork;
import com.sellatra.redstonecircuit.logic.PublishedStructureOutput;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.ManualPulses;
import com.sellatra.redstonecircuit.structure.StructureIndicator;
import com.sellatra.redstonecircuit.structure.StructureLiveView;
import com.sellatra.redstonecircuit.structure.StructureOutput;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.sellatra.redstonecircuit.structure.StructurePreviewCells;
import com.sellatra.redstonecircuit.structure.StructureProductData;
import com.sellatra.redstonecircuit.structure.StructureWorldStore;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;
import com.sellatra.redstonecircuit.structure.pocket.PocketInjection;
import com.sellatra.redstonecircuit.structure.pocket.PocketMaterializer;
import com.sellatra.redstonecircuit.structure.pocket.PocketSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The block entity of a structure product: it names a stored structure and drives that structure's plot in
 * the pocket dimension, reading its inputs, writing its outputs and showing a live view to nearby players.
 */
public class StructureBlockEntity extends BlockEntity {
    /** The structure this product drives, or {@code null} when it has none. */
    @Nullable
    private UUID structureId;

    private String name = "structure";
    private Vec3i size = new Vec3i(1, 1, 1);
    private IoMode ioMode = IoMode.ACTIVATION_FACES;
    private int nestingDepth;

    /** The plot this product drives, or {@code -1} while it has none. */
    private int plotIndex = -1;

    /** A plot is tried for this block at most once a second, and a failure is said about once. */
    private long nextPlotRepairAt = Long.MIN_VALUE;

    private boolean plotRepairReported;

    /** Ticks between two attempts to give this product a plot. */
    private static final int PLOT_REPAIR_TICKS = 20;

    /** Rows keyed by the face of the product they are read from; empty until set. */
    private Map<Direction, List<ActivationTable.FaceEntry>> faces = Map.of();

    /** The authored buttons and switches; the set of cells the manual press re-asserts. */
    private List<ActivationTable.ManualEntry> manual = List.of();

    /** The authored output faces. */
    private List<ActivationTable.OutputEntry> output = List.of();

    /** Indexed by {@link Direction#ordinal()} over the product's <em>own</em> faces, like {@code faceSignals}. */
    private int[] outputSignals = new int[Direction.values().length];

    /** Where this product last drew its output, so the neighbours of the old position can be woken. */
    private long lastDrawnPos = Long.MIN_VALUE;

    /** The press pulses of the manual rows. */
    private final ManualPulses pulses = new ManualPulses();

    /** The captured picture of the structure. */
    @Nullable
    private StructurePreview preview;

    /**
     * The signal read from each face of the product on the previous tick, indexed by {@link Direction#ordinal()}.
     * Comparing against this is what makes an unchanged body cost nothing.
     */
    private int[] faceSignals = unknownFaceSignals();

    /** Marks a face that has not been read yet. */
    private static final int FACE_UNKNOWN = -1;

    private static int[] unknownFaceSignals() {
        int[] signals = new int[Direction.values().length];
        Arrays.fill(signals, FACE_UNKNOWN);
        return signals;
    }

    /** The game time this block was last ticked at on its own, or {@link Long#MIN_VALUE} for never. */
    private long selfTickAt = Long.MIN_VALUE;

    /** Whether this block already ran its own tick at {@code gameTime}. */
    public boolean tickedAt(long gameTime) {
        return selfTickAt == gameTime;
    }

    /** The game time of this block's last own tick, or {@link Long#MIN_VALUE} for never. */
    public long lastSelfTick() {
        return selfTickAt;
    }

    /** The plot-local cells of the products standing inside this one's plot. */
    private final List<BlockPos> nestedProducts = new ArrayList<>();

    /** When the nested-drive debug line was last logged. */
    private long lastDriveReportAt;

    /** Whether the plot has already been scanned for nested products. */
    private boolean nestedProductsScanned;

    /** Whether it has been logged that this block is driven by its carrier after going without its own tick. */
    private boolean drivenAfterSilenceReported;

    public void noteNestedProduct(BlockPos local) {
        // Duplicates are ignored; an immutable copy is kept, so a later change to a mutable
        // position does not alter the list.
        if (!nestedProducts.contains(local)) {
            nestedProducts.add(local.immutable());
            RCConfig.LOGGER.info(
                    "[redstonecircuit] pocket: {} will drive the structure at local {} of its plot (list now {})",
                    getBlockPos().toShortString(), local.toShortString(), nestedProducts.size());
        }
    }

    public void forgetNestedProducts() {
        nestedProducts.clear();
    }

    public StructureBlockEntity(BlockPos pos, BlockState state) {
        super(RCRegistry.STRUCTURE_BLOCK_ENTITY.get(), pos, state);
    }

    public int plotIndex() {
        return plotIndex;
    }

    /**
     * Records which plot this product drives, or {@code -1} for none, and forgets what was read from the
     * previous one.
     */
    public void setPlotIndex(int plotIndex) {
        this.plotIndex = plotIndex;
        // Face reads start over as unknown and all outputs as 0, so the new plot gets a full push.
        faceSignals = unknownFaceSignals();
        outputSignals = new int[Direction.values().length];
        forgetLiveView();
        setChanged();
    }

    /** The structure this product will drive, absent until something is filled in. */
    @Nullable
    public UUID structureId() {
        return structureId;
    }

    /** The name captured when this product was filled in; meaningless until {@link #structureId()} is set. */
    public String structureName() {
        return name;
    }

    /** The axis-aligned extent of the structure. */
    public Vec3i size() {
        return size;
    }

    public IoMode ioMode() {
        return ioMode;
    }

    public int nestingDepth() {
        return nestingDepth;
    }

    public boolean isMissing() {
        return structureId == null;
    }

    /** Fills the product in from a structure's product data. */
    public void setStructure(StructureProductData data) {
        setStructure(
                data.id(),
                data.name(),
                data.size(),
                data.ioMode(),
                data.nestingDepth(),
                data.faces(),
                data.manual(),
                data.output(),
                data.preview());
    }

    /** This product's nine fields as product data. */
    public StructureProductData asProduct() {
        return new StructureProductData(structureId, name, size, ioMode, nestingDepth, faces, manual, output, preview);
    }

    /** The face table the product pushes from, by face; empty until set. */
    public Map<Direction, List<ActivationTable.FaceEntry>> faces() {
        return faces;
    }

    /** The authored buttons, in the order to number them; empty until set. */
    public List<ActivationTable.ManualEntry> manual() {
        return manual;
    }

    /** The authored output faces; empty until set, and a product with none neither writes nor draws one. */
    public List<ActivationTable.OutputEntry> output() {
        return output;
    }

    /** The press pulses of the manual rows, owned by this block. */
    public ManualPulses pulses() {
        return pulses;
    }

    /** The captured picture, absent until something is filled in. */
    @Nullable
    public StructurePreview preview() {
        return preview;
    }

    public void setStructure(UUID id, String name, Vec3i size, IoMode ioMode, int nestingDepth) {
        setStructure(id, name, size, ioMode, nestingDepth, Map.of(), List.of(), null);
    }

    /** As above, with the table whose own faces this product pushes from and no preview. */
    public void setStructure(
            UUID id, String name, Vec3i size, IoMode ioMode, int nestingDepth, Map<Direction, List<ActivationTable.FaceEntry>> faces) {
        setStructure(id, name, size, ioMode, nestingDepth, faces, List.of(), null);
    }

    public void setStructure(
            UUID id,
            String name,
            Vec3i size,
            IoMode ioMode,
            int nestingDepth,
            Map<Direction, List<ActivationTable.FaceEntry>> faces,
            @Nullable StructurePreview preview) {
        setStructure(id, name, size, ioMode, nestingDepth, faces, List.of(), preview);
    }

    public void setStructure(
            UUID id,
            String name,
            Vec3i size,
            IoMode ioMode,
            int nestingDepth,
            Map<Direction, List<ActivationTable.FaceEntry>> faces,
            List<ActivationTable.ManualEntry> manual,
            @Nullable StructurePreview preview) {
        setStructure(id, name, size, ioMode, nestingDepth, faces, manual, List.of(), preview);
    }

    public void setStructure(
            UUID id,
            String name,
            Vec3i size,
            IoMode ioMode,
            int nestingDepth,
            Map<Direction, List<ActivationTable.FaceEntry>> faces,
            List<ActivationTable.ManualEntry> manual,
            List<ActivationTable.OutputEntry> output,
            @Nullable StructurePreview preview) {
        this.structureId = id;
        // A null or empty name is stored as "structure".
        this.name = name == null || name.isEmpty() ? "structure" : name;
        this.size = size;
        forgetLiveView();
        this.ioMode = ioMode;
        this.nestingDepth = nestingDepth;
        // The tables are copied; a null table is stored as empty.
        this.faces = faces == null ? Map.of() : Map.copyOf(faces);
        this.manual = manual == null ? List.of() : List.copyOf(manual);
        this.output = output == null ? List.of() : List.copyOf(output);
        this.preview = preview;
        // A new structure starts with unread faces, zero outputs and no pressed rows.
        this.faceSignals = unknownFaceSignals();
        this.outputSignals = new int[Direction.values().length];
        this.pulses.clear();
        setChanged();
        // Send the new data to clients so their copy of this block entity is refreshed.
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * Gives this product a plot again when it names a structure but has none, at most once every
     * {@link #PLOT_REPAIR_TICKS} ticks. A failure is logged once until a repair succeeds.
     *
     * @return whether a plot was materialised
     */
    public boolean repairPlotIfDue(ServerLevel server) {
        // No id means nothing to plant. The retry clock is not advanced either.
        if (structureId == null) return false;
        long now = server.getGameTime();
        if (now < nextPlotRepairAt) return false;
        // The next attempt is set before this one runs. A failure at tick 100 allows the next try
        // at 120.
        nextPlotRepairAt = now + PLOT_REPAIR_TICKS;
        PocketMaterializer.Result result = repairPlot(server);
        if (result.materialized()) {
            // Cleared so that a later loss of the plot is logged again.
            plotRepairReported = false;
            RCConfig.LOGGER.info(
                    "[redstonecircuit] pocket: the structure at {} was given plot {} again ({} block(s)) - it had none",
                    getBlockPos().toShortString(),
                    result.plot(),
                    result.blocks());
            return true;
        }
        if (!plotRepairReported) {
            plotRepairReported = true;
            RCConfig.LOGGER.info(
                    "[redstonecircuit] pocket: the structure at {} has no plot and could not be given one: {} (it keeps asking once a second)",
                    getBlockPos().toShortString(),
                    result.refusal());
        }
        return false;
    }

    /**
     * Plants this product's structure from the saved payload it names, and points the product at the plot.
     * Public so a command can put a lost plot back without waiting for the product to ask.
     */
    public PocketMaterializer.Result repairPlot(ServerLevel server) {
        StructurePayload payload = structureId == null
                ? null
                : StructureWorldStore.of(server.getServer(), RCConfig.structurePayloadLimits())
                        .loadOrNull(structureId);
        // With no payload the result names no plot and no blocks, and the product keeps its
        // current plot index.
        if (payload == null) {
            return new PocketMaterializer.Result(
                    null,
                    "this save has no structure file for "
                            + (structureId == null ? "a block with no id" : structureId.toString())
                            + " (import it, then use /rc structure materialize)",
                    0);
        }
        PocketMaterializer.Result result = PocketMaterializer.materialize(
                server,
                payload,
                RCConfig.structureCaptureContextShell(),
                server.dimension(),
                getBlockPos());
        // Goes through setPlotIndex, so the signals read from the old plot and the live view are
        // dropped.
        if (result.materialized()) setPlotIndex(result.plot());
        return result;
    }

    /**
     * Keeps the product's plot, live view, outputs and nested products up to date, and when any of the
     * six faces has changed (or a manual pulse expired), injects the table into the product's plot.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, StructureBlockEntity product) {
        // Runs every 40 ticks, even without a plot. readGroupTorches then yields an empty list,
        // which clears the torches once.
        if (level instanceof ServerLevel groupLevel && groupLevel.getGameTime() % 40 == 0) {
            product.refreshGroupTorches();
        }
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        ServerLevel pocket = PocketDimension.of(server.getServer());
        if (pocket == null) {
            return;
        }
        // A plot that no longer exists is let go here, so the repair path below can give the
        // product a new one.
        if (product.plotIndex >= 0 && !PocketSpace.of(pocket).hasPlot(product.plotIndex)) {
            product.setPlotIndex(-1);
        }
        if (product.plotIndex < 0) {
            // No plot: retry at most once a second until one can be materialised.
            product.repairPlotIfDue(server);
            // Still no plot after a repair attempt: nothing below can run without one.
            if (product.plotIndex < 0) return;
        }
        // Marks this tick as the block's own, so a carrier does not drive it a second time.
        product.selfTickAt = server.getGameTime();
        ProductFrame frame = ProductFrame.carriedAt(server, pos);
        product.updateIndicator(pocket);
        product.sendLiveView(server, pocket, frame.worldPosOf(pos));
        // Stuck piston placeholders are checked every tick during a burst, otherwise once per ten ticks,
        // spread over blocks by position.
        long watchdogNow = server.getGameTime();
        if (watchdogNow < product.liveViewBurstUntil
                || Math.floorMod(watchdogNow, 10) == Math.floorMod(pos.asLong(), 10)) {
            product.watchStuckMoves(pocket, watchdogNow);
        }
        product.flushWaitingInjection(pocket);
        product.driveNestedProducts(pocket, server.getGameTime());
        product.updateOutput(server, pocket, frame);
        // Ownership of the plot is restated every tick with this dimension, position and id.
        PocketSpace.of(pocket).reown(product.plotIndex, server.dimension(), pos, product.structureId);
        if (product.ioMode == IoMode.MANUAL) {
            // Re-inject when a pressed row's pulse runs out.
            if (!product.manual.isEmpty() && product.pulses.expire(server.getGameTime())) {
                product.pushInjection(pocket);
            }
            // Manual mode never reads faces; only a press or an expiring pulse injects.
            return;
        }
        if (product.faces.isEmpty()) return;
        int[] now = product.readFaces(server, pos, frame);
        // faceSignals starts at -1 on every face after a reset, so the first read after
        // setPlotIndex or setStructure differs if any face reads 0 or more. The table is then
        // pushed once.
        if (Arrays.equals(now, product.faceSignals)) {
            if (RCConfig.debugLog()
                    && server.getGameTime() - product.lastFaceUnchangedLog >= LIVE_VIEW_LOG_TICKS) {
                product.lastFaceUnchangedLog = server.getGameTime();
                RCConfig.LOGGER.info(
                        "[redstonecircuit] faces unchanged at {}: plot={} row(s)={} signals={}",
                        pos.toShortString(),
                        product.plotIndex,
                        product.faces.size(),
                        Arrays.toString(now));
            }
            return;
        }
        // Stored before the push because pushInjection builds its face sources from faceSignals.
        product.faceSignals = now;
        product.pushInjection(pocket);
    }

    /** The signal arriving at this product through each of its own faces, read in the given frame. */
    public int[] readFaces(ServerLevel level, BlockPos localPos, ProductFrame frame) {
        int[] now = new int[Direction.values().length];
        for (Direction face : Direction.values()) {
            now[face.ordinal()] = frame.signalInto(level, localPos.relative(face), face);
        }
        return now;
    }

    /** Ticks every product inside this one's plot that has not yet had its own tick this game tick. */
    private void driveNestedProducts(ServerLevel pocket, long gameTime) {
        if (plotIndex < 0) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        // The scan runs once per block entity, since nestedProductsScanned is never reset. After
        // that the list grows only through noteNestedProduct, and forgetNestedProducts does not
        // bring the scan back.
        if (nestedProducts.isEmpty()) scanForNestedProducts(pocket, plot);
        int taken = 0;
        for (BlockPos local : nestedProducts) {
            BlockPos cell = plot.origin().offset(local);
            // tickedAt stops a product that already had its own tick this game tick from being
            // ticked twice. Driving it through serverTick sets its selfTickAt, so a second carrier
            // skips it too.
            if (pocket.getBlockEntity(cell) instanceof StructureBlockEntity nested && !nested.tickedAt(gameTime)) {
                taken++;
                // Reported once per nested block: only when it has ticked before and its last own
                // tick is more than 20 ticks old.
                if (nested.lastSelfTick() != Long.MIN_VALUE
                        && gameTime - nested.lastSelfTick() > 20L
                        && !nested.drivenAfterSilenceReported) {
                    nested.drivenAfterSilenceReported = true;
                    RCConfig.LOGGER.info(
                            "[redstonecircuit] pocket: the structure at {} had not been ticked for {} tick(s) (its chunk is ticking and its plot is {}), so the structure it stands in drives it from here",
                            cell.toShortString(),
                            gameTime - nested.lastSelfTick(),
                            nested.plotIndex);
                }
                // The pocket is passed as the level, so the nested product's own serverTick also
                // drives the products inside its plot.
                serverTick(pocket, cell, pocket.getBlockState(cell), nested);
            }
        }
        if (RCConfig.debugLog() && gameTime - lastDriveReportAt >= 20L) {
            lastDriveReportAt = gameTime;
            RCConfig.LOGGER.info(
                    "[redstonecircuit] pocket: the plot of {} holds {} product(s) to drive; took over {} this tick",
                    getBlockPos().toShortString(),
                    nestedProducts.size(),
                    taken);
        }
    }

    /** Scans the plot once for products standing in it. */
    private void scanForNestedProducts(ServerLevel pocket, PocketSpace.Plot plot) {
        if (nestedProductsScanned) return;
        nestedProductsScanned = true;
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    if (pocket.getBlockEntity(plot.origin().offset(x, y, z))
                            instanceof StructureBlockEntity) {
                        noteNestedProduct(new BlockPos(x, y, z));
                    }
                }
            }
        }
    }

    /** The tick of a product that is carried: live view, injections, nested products, output and faces. */
    public static void carriedTick(
            ServerLevel level, ServerLevel pocket, StructureBlockEntity product, ProductFrame frame, BlockPos localPos) {
        // Unlike serverTick this does not repair the plot, light the indicator, finish stuck
        // pistons, re-own the plot or expire manual pulses. A product with no plot is skipped.
        if (level == null
                || pocket == null
                || product == null
                || frame == null
                || localPos == null
                || product.plotIndex < 0) {
            return;
        }
        product.sendLiveView(level, pocket, frame.worldPosOf(localPos));
        product.flushWaitingInjection(pocket);
        product.driveNestedProducts(pocket, level.getGameTime());
        // The stored position's neighbours are not woken here; only the drawn position is.
        product.updateOutputDrawn(pocket, frame);
        if (product.ioMode == IoMode.MANUAL || product.faces.isEmpty()) return;
        int[] now = product.readFaces(level, localPos, frame);
        if (Arrays.equals(now, product.faceSignals)) return;
        product.faceSignals = now;
        if (RCConfig.debugLog()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] carried product at {} read {} in frame {} (plot {})",
                    localPos.toShortString(),
                    Arrays.toString(now),
                    frame.describe(),
                    product.plotIndex);
        }
        product.pushInjection(pocket);
    }

    /**
     * A manual press: latches {@code entry} for {@code pulseTicks} and drives the plot now. Returns whether
     * the press was taken, which needs {@code MANUAL} mode and an existing entry.
     */
    public boolean pressManual(int entry, long gameTime, int pulseTicks, ServerLevel pocket) {
        // A press outside the manual rows, or outside MANUAL mode, is refused without touching the
        // pulses.
        if (ioMode != IoMode.MANUAL || entry < 0 || entry >= manual.size()) return false;
        pulses.press(entry, gameTime, pulseTicks);
        pushInjection(pocket);
        return true;
    }

    /**
     * Walks the product's table — by face, or by press — and writes the resolved input into the plot.
     * Returns how many cells changed.
     */
    public int pushInjection(ServerLevel pocket) {
        // With no plot nothing can be written; in manual mode the dropped press is logged.
        if (plotIndex < 0) {
            if (ioMode == IoMode.MANUAL && RCConfig.debugLog()) {
                RCConfig.LOGGER.info(
                        "[redstonecircuit] manual press dropped at {}: this block drives no plot (plotIndex=-1), row(s)={}",
                        getBlockPos().toShortString(),
                        manual.size());
            }
            return 0;
        }
        PocketInjection.Sources sources = ioMode == IoMode.MANUAL
                ? PocketInjection.Sources.manual(manual, pulses.pressed())
                : PocketInjection.Sources.faces(faces, faceSignals);
        int changed = PocketSpace.of(pocket).applyInjection(plotIndex, sources);
        if (changed == 0 && ioMode == IoMode.MANUAL && RCConfig.debugLog()) {
            StringBuilder rows = new StringBuilder();
            for (ActivationTable.ManualEntry e : manual) {
                rows.append(e.localPos().toShortString()).append('=').append(e.strength()).append(' ');
            }
            RCConfig.LOGGER.info(
                    "[redstonecircuit] manual press changed nothing at {}: plot={} row(s)={} rows={} plot still live={}",
                    getBlockPos().toShortString(),
                    plotIndex,
                    manual.size(),
                    rows,
                    PocketSpace.of(pocket).plots().containsKey(plotIndex));
        }
        if (changed == 0 && ioMode != IoMode.MANUAL && RCConfig.debugLog()) {
            long now = getLevel() == null ? 0 : getLevel().getGameTime();
            if (now - lastFaceNoChangeLog >= LIVE_VIEW_LOG_TICKS) {
                lastFaceNoChangeLog = now;
                StringBuilder targets = new StringBuilder();
                for (var e : faces.entrySet()) {
                    for (var f : e.getValue()) {
                        targets.append(e.getKey().getSerializedName())
                                .append(':')
                                .append(f.localPos().toShortString())
                                .append('=')
                                .append(f.strength())
                                .append(' ');
                    }
                }
                RCConfig.LOGGER.info(
                        "[redstonecircuit] face-driven push at {} changed nothing: plot={} row(s)={} signals={} targets={} plot still live={}",
                        getBlockPos().toShortString(),
                        plotIndex,
                        faces.size(),
                        Arrays.toString(faceSignals),
                        targets,
                        PocketSpace.of(pocket).plots().containsKey(plotIndex));
            }
        }
        // Any written change starts or extends a burst, so the live view follows the plot every
        // tick for a while.
        if (changed > 0) {
            armLiveViewBurst(pocket.getGameTime());
        }
        if (changed > 0 && RCConfig.debugLog()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] injection at {} changed {} cell(s) inside plot {}",
                    getBlockPos().toShortString(),
                    changed,
                    plotIndex);
        }
        // Nothing changed but the ledger still holds cells back: the input moves faster than the limit.
        if (changed == 0 && RCConfig.debugLog()) {
            PocketInjection ledger = PocketSpace.of(pocket).injection(plotIndex);
            long gameTime = pocket.getGameTime();
            if (ledger != null && ledger.hasWaiting() && gameTime - lastInjectionLimitLog >= LIVE_VIEW_LOG_TICKS) {
                lastInjectionLimitLog = gameTime;
                RCConfig.LOGGER.info(
                        "[redstonecircuit] injection at {} is holding {} cell(s) back inside plot {}: the input is moving faster than one change per {} tick(s)",
                        getBlockPos().toShortString(),
                        ledger.waitingCells(),
                        plotIndex,
                        RCConfig.structureInjectionLimitTicks());
            }
        }
        return changed;
    }

    /** Pushes again while the plot's injection ledger still holds cells back. */
    private void flushWaitingInjection(ServerLevel pocket) {
        if (plotIndex < 0) return;
        PocketInjection ledger = PocketSpace.of(pocket).injection(plotIndex);
        // Keeps pushing on later ticks until the ledger has let through every held-back cell.
        if (ledger != null && ledger.hasWaiting()) pushInjection(pocket);
    }

    /** Reads the plot's outputs and delivers them, telling the stored position as well. */
    private void updateOutput(ServerLevel server, ServerLevel pocket, ProductFrame frame) {
        if (output.isEmpty() || plotIndex < 0) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        applyOutput(pocket, plot.origin(), frame, true);
    }

    /** {@link #updateOutput} for a carried product: the stored position is not told. */
    public void updateOutputDrawn(ServerLevel pocket, ProductFrame frame) {
        if (output.isEmpty() || plotIndex < 0 || frame == null) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        applyOutput(pocket, plot.origin(), frame, false);
    }

    /**
     * Reads the authored faces out of the plot and delivers what changed.
     *
     * @return how many of this product's faces were delivered a new level; {@code 0} leaves every neighbour
     *     alone, which is what an unchanged answer means.
     */
    public int applyOutput(ServerLevel plotLevel, BlockPos plotOrigin) {
        return applyOutput(plotLevel, plotOrigin, null, true);
    }

    /**
     * @param frame the frame the product is carried in, or {@code null}; only a carried product answers
     *     anywhere but its stored position
     * @param tellStoredPosition whether the neighbours of the stored position are woken as well
     * @return how many faces changed
     */
    public int applyOutput(ServerLevel plotLevel, BlockPos plotOrigin, @Nullable ProductFrame frame, boolean tellStoredPosition) {
        int[] now = StructureOutput.faceStrengths(output, local -> signalIn(plotLevel, plotOrigin.offset(local)));
        Level level = getLevel();
        // Only a frame that reports itself carried gives a drawn position. Without one, nothing is
        // published and only the stored position can be told.
        BlockPos drawn = frame != null && frame.carried() ? frame.worldPosOf(getBlockPos()) : null;
        // A carried product publishes its answer by world face at the position it is drawn.
        if (level != null && drawn != null) {
            // Published on every call, even when nothing changed, with the current game time.
            PublishedStructureOutput.publish(level.dimension(), drawn, byWorldFace(now, frame), level.getGameTime());
        }
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (now[i] != outputSignals[i]) changed++;
        }
        // Counts as an arrival when the drawn position differs from the last one, including the
        // first time one is drawn.
        boolean arrived = drawn != null && drawn.asLong() != lastDrawnPos;
        // Neighbours are woken only when a face level changed or the product moved.
        if (changed == 0 && !arrived) return 0;
        outputSignals = now;
        // The old drawn position is only known after a previous draw. Long.MIN_VALUE means there
        // was none to leave.
        BlockPos left = arrived && lastDrawnPos != Long.MIN_VALUE ? BlockPos.of(lastDrawnPos) : null;
        // A call with no drawn position keeps the last one, so a later carried call still sees the
        // move.
        if (drawn != null) lastDrawnPos = drawn.asLong();
        if (level instanceof ServerLevel serverLevel) {
            // The position the product was drawn at before is forgotten and its neighbours woken.
            if (left != null) {
                PublishedStructureOutput.forget(serverLevel.dimension(), left);
                serverLevel.updateNeighborsAt(left, getBlockState().getBlock());
                InnerRedstoneNetwork.notifyOutputChanged(serverLevel, left);
                InnerRedstoneNetwork.notifyOutputChangedNow(serverLevel, left);
            }
            if (tellStoredPosition) serverLevel.updateNeighborsAt(getBlockPos(), getBlockState().getBlock());
            // The drawn position is woken separately only when it is not the stored position,
            // which is woken through tellStoredPosition.
            if (drawn != null && !drawn.equals(getBlockPos())) {
                serverLevel.updateNeighborsAt(drawn, getBlockState().getBlock());
                InnerRedstoneNetwork.notifyOutputChanged(serverLevel, drawn);
                InnerRedstoneNetwork.notifyOutputChangedNow(serverLevel, drawn);
            }
        }
        if (drawn != null && RCConfig.debugLog()) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] product at {} answers with {} where it is drawn ({}), and its neighbours there are woken as well",
                    getBlockPos().toShortString(),
                    Arrays.toString(now),
                    drawn.toShortString());
        }
        return changed;
    }

    /** Re-keys strengths from the product's own faces to the world faces they point to in {@code frame}. */
    private static int[] byWorldFace(int[] localStrengths, ProductFrame frame) {
        int[] world = new int[localStrengths.length];
        for (Direction face : Direction.values()) {
            // Each own face's strength lands on the world face it points to. For example, when the
            // frame turns the product's north to east, the north strength is published as east.
            world[frame.worldFace(face).ordinal()] = localStrengths[face.ordinal()];
        }
        return world;
    }

    /**
     * The power at a cell: the best signal arriving from its neighbours, or else the strongest signal the
     * block there emits on any side.
     */
    private static int signalIn(ServerLevel pocket, BlockPos cell) {
        // A cell receiving any power reports that. Only an unpowered cell falls back to the
        // strongest level its own block emits on any side.
        int arriving = pocket.getBestNeighborSignal(cell);
        if (arriving > 0) return arriving;
        BlockState state = pocket.getBlockState(cell);
        int emitted = 0;
        for (Direction side : Direction.values()) {
            emitted = Math.max(emitted, state.getSignal(pocket, cell, side));
        }
        return emitted;
    }

    /**
     * The strength the product at {@code pos} last answered with on its face {@code side}, or {@code 0} when
     * there is no product there.
     */
    public static int outputTowards(@Nullable BlockGetter level, @Nullable BlockPos pos, @Nullable Direction side) {
        if (level == null || pos == null || side == null) return 0;
        // Indexed by the product's own faces, not the world faces of a carrying frame.
        return level.getBlockEntity(pos) instanceof StructureBlockEntity product
                ? product.outputSignals[side.ordinal()]
                : 0;
    }

    /** The plot cells this product's table writes input to. */
    private List<BlockPos> tableCells() {
        List<BlockPos> cells = new ArrayList<>(manual.size() + faces.size());
        for (ActivationTable.ManualEntry entry : manual) cells.add(entry.localPos());
        for (Map.Entry<Direction, List<ActivationTable.FaceEntry>> row : faces.entrySet()) {
            for (ActivationTable.FaceEntry entry : row.getValue()) cells.add(entry.localPos());
        }
        return cells;
    }

    /** The two sample buffers the live-view diff alternates between. */
    private final int[][] liveSampleBuffers = new int[2][0];

    /** The one buffer the plot is read into: every cell of it, once per sample. */
    private int[] liveWorldBuffer = new int[0];

    /** The players that have been sent the whole picture of the body. */
    private final Set<UUID> liveViewPictureHolders = new HashSet<>();

    /** The whole picture still being sent, spread over the intervals after it started. */
    private StructureLiveView.Resend liveResend;

    /** A moving-piston placeholder standing this many ticks is treated as stuck and finished. */
    public static final int STUCK_PLACEHOLDER_TICKS = 4;

    /** When each cell was first seen holding the moving-piston placeholder, or 0. */
    private long[] stuckPlaceholderSince = new long[0];

    /** The in-flight piston moves of the last sample: cell index, moved state id and packed direction. */
    private final List<int[]> sampleMoves = new ArrayList<>();

    /** When the live-view debug line was last logged. */
    private long lastLiveLog;

    /** When the held-back injection debug line was last logged. */
    private long lastInjectionLimitLog;

    /** When the face-driven no-change debug line was last logged. */
    private long lastFaceNoChangeLog;

    /** When the faces-unchanged debug line was last logged. */
    private long lastFaceUnchangedLog;

    /** How often the debug lines are logged at most — once a second. */
    private static final int LIVE_VIEW_LOG_TICKS = 20;

    /** How many cells a live-view log line names. */
    private static final int LIVE_VIEW_LOG_CELLS = 6;

    /** Until when the live view is sent every tick, after something changed. */
    private long liveViewBurstUntil;

    /** Forgets the sampled picture, so the next live view starts over. */
    private void forgetLiveView() {
        lastLiveSample = null;
        liveResend = null;
        liveSampleBuffers[0] = new int[0];
        liveSampleBuffers[1] = new int[0];
        liveWorldBuffer = new int[0];
        liveViewPictureHolders.clear();
        liveViewBurstUntil = 0;
    }

    /** The body's cell count, or 0 without a size. */
    private int liveViewCells() {
        return size == null ? 0 : StructureLiveView.count(size);
    }

    /**
     * One of the two sample buffers, distinct from the {@code lastLiveSample} it will be compared against,
     * and resized to the body's current cell count.
     */
    private int[] sampleBuffer(int count) {
        // Picks the slot that is not the baseline, so writing a new sample never overwrites what
        // it is diffed against. A null baseline, or one in slot 1, gives slot 0.
        int slot = liveSampleBuffers[0] == lastLiveSample ? 1 : 0;
        if (liveSampleBuffers[slot].length != count) liveSampleBuffers[slot] = new int[count];
        return liveSampleBuffers[slot];
    }

    /** Extends the burst in which the live view is sent every tick. */
    private void armLiveViewBurst(long gameTime) {
        // Taking the maximum means a burst is only extended, never cut short.
        liveViewBurstUntil =
                Math.max(liveViewBurstUntil, gameTime + StructureLiveView.burstTicks(liveViewCells(), LIVE_VIEW_BURST_TICKS));
    }

    /** The base length of a live-view burst, in ticks. */
    private static final int LIVE_VIEW_BURST_TICKS = 12;

    /**
     * Sends watchers within {@link #LIVE_VIEW_RANGE} of {@code drawnPos} the preview cells whose block state
     * changed since the last sample, or the whole picture to players that have not had it. Outside a burst
     * it runs only once per interval, spread over blocks by position.
     */
    void sendLiveView(ServerLevel server, ServerLevel pocket, BlockPos drawnPos) {
        if (size == null || preview == null) return;
        long gameTime = server.getGameTime();
        int cells = liveViewCells();
        // A sample of another size cannot be diffed against.
        if (!StructureLiveView.sampleMatches(lastLiveSample, cells)) forgetLiveView();
        int interval = LIVE_VIEW_INTERVAL * StructureLiveView.sampleIntervalScale(cells);
        boolean resending = liveResend != null;
        // Outside a burst or resend this runs on one tick per interval, offset by position. With
        // an interval of 10 and a position whose asLong() is 3 mod 10, it runs on ticks 3, 13, 23
        // and so on.
        if (!resending && gameTime >= liveViewBurstUntil && Math.floorMod(gameTime, interval) != Math.floorMod(worldPosition.asLong(), interval)) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        List<ServerPlayer> watchers = new ArrayList<>();
        for (ServerPlayer player : server.players()) {
            // Compared by squared distance from the drawn position's centre: 48 blocks gives 2304.
            if (player.distanceToSqr(Vec3.atCenterOf(drawnPos)) <= LIVE_VIEW_RANGE_SQ) watchers.add(player);
        }
        Set<UUID> watching = new HashSet<>(watchers.size() * 2);
        for (ServerPlayer player : watchers) watching.add(player.getUUID());
        // Computed before the empty check, so the holders are only widened while someone is
        // watching.
        boolean wholePicture = !watchers.isEmpty() && StructureLiveView.needsWholePicture(liveViewPictureHolders, watching);
        if (wholePicture) liveViewPictureHolders.addAll(watching);
        // With nobody watching, everything is forgotten and the next watcher gets the whole picture.
        if (watchers.isEmpty()) {
            lastLiveSample = null;
            liveResend = null;
            liveViewPictureHolders.clear();
            return;
        }
        int[] now = sample(pocket, plot);
        // On the first sample the baseline is the sample itself, so the diff is empty and only a
        // whole-picture resend sends anything.
        if (lastLiveSample == null) lastLiveSample = now;
        int[] changed = StructureLiveView.changed(lastLiveSample, now);
        if (changed.length > 0) armLiveViewBurst(gameTime);
        // A new whole picture replaces any resend still in progress, restarting it from its first
        // batch.
        if (wholePicture) liveResend = new StructureLiveView.Resend(preview.cellCount());
        // The diff is sent in preview cells, which may each cover several structure cells.
        int[] changedPreview = previewCellsOf(changed);
        // No resend and no changed preview cell means there is nothing to send, and the baseline
        // is left as it was.
        if (liveResend == null && changedPreview.length == 0) return;
        // Only the first packet of a resend carries the restart flag; the later batches add to it.
        boolean restart = liveResend != null && liveResend.first();
        int[] batch = liveResend != null ? liveResend.next() : StructureLiveView.firstBatch(changedPreview);
        // The resend is dropped as soon as its last batch has been taken, so the next call diffs
        // again.
        if (liveResend != null && liveResend.done()) liveResend = null;
        int[] ids = new int[batch.length];
        for (int i = 0; i < batch.length; i++) ids[i] = representativeId(now, batch[i]);
        RCNetwork.StructureLivePayload payload =
                new RCNetwork.StructureLivePayload(worldPosition, batch, ids, restart);
        for (ServerPlayer player : watchers) PacketDistributor.sendToPlayer(player, payload);
        // Moves are sent whenever a batch is sent, and are skipped when the last sample saw none.
        sendMoves(watchers);
        if (RCConfig.debugLog() && StructureLiveView.remaining(changedPreview) > 0) {
            RCConfig.LOGGER.info(
                    "[redstonecircuit] live view of {} is behind by {} cell(s); the next interval carries them",
                    worldPosition.toShortString(),
                    StructureLiveView.remaining(changedPreview));
        }
        if (RCConfig.debugLog() && gameTime - lastLiveLog >= LIVE_VIEW_LOG_TICKS) {
            lastLiveLog = gameTime;
            RCConfig.LOGGER.info(
                    "[redstonecircuit] live view of {} sent {} cell(s){}: {}",
                    worldPosition.toShortString(),
                    batch.length,
                    restart ? " (a whole picture, first packet)" : "",
                    describe(batch, ids));
        }
        // Must run last: claimSent reads lastLiveSample before it is replaced.
        lastLiveSample = claimSent(now, batch);
    }

    /** As above, with the block's own position as the drawn position. */
    void sendLiveView(ServerLevel server, ServerLevel pocket) {
        sendLiveView(server, pocket, worldPosition);
    }

    /** Sends the watchers the piston moves of the last sample, at most 64 of them. */
    private void sendMoves(List<ServerPlayer> watchers) {
        if (sampleMoves.isEmpty()) return;
        int count = Math.min(sampleMoves.size(), StructureLiveView.MAX_MOVES_PER_PACKET);
        int[] cells = new int[count];
        int[] ids = new int[count];
        int[] from = new int[count];
        for (int i = 0; i < count; i++) {
            cells[i] = sampleMoves.get(i)[0];
            ids[i] = sampleMoves.get(i)[1];
            from[i] = sampleMoves.get(i)[2];
        }
        RCNetwork.StructureMovePayload payload = new RCNetwork.StructureMovePayload(worldPosition, cells, ids, from);
        for (ServerPlayer watcher : watchers) PacketDistributor.sendToPlayer(watcher, payload);
    }

    /** The first cells of a batch as {@code (x,y,z)=block} text for the debug log. */
    private String describe(int[] batch, int[] providerIds) {
        var size = preview.size();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < batch.length && i < LIVE_VIEW_LOG_CELLS; i++) {
            int index = batch[i];
            // Indices run x fastest, then z, then y. With a preview of 4 by ? by 3 (x by z), index
            // 17 is x=1, z=1, y=1, since 1 + 4 × (1 + 3 × 1) = 17.
            int x = index % size.getX();
            int z = (index / size.getX()) % size.getZ();
            int y = index / (size.getX() * size.getZ());
            if (i > 0) text.append(", ");
            text.append('(').append(x).append(',').append(y).append(',').append(z).append(")=")
                    .append(BuiltInRegistries.BLOCK
                            .getKey(Block.stateById(providerIds[i]).getBlock())
                            .getPath());
        }
        if (batch.length > LIVE_VIEW_LOG_CELLS) text.append(", ...");
        return text.toString();
    }

    /** Maps changed structure cells to the preview cells that hold them, without repeats and in order. */
    private int[] previewCellsOf(int[] changed) {
        // At scale 1 a structure cell is a preview cell, so the same array is returned.
        if (preview.scale() <= 1) return changed;
        LinkedHashSet<Integer> cells = new LinkedHashSet<>();
        for (int index : changed) {
            cells.add(StructurePreviewCells.previewIndex(index, size, preview.scale(), preview.size()));
        }
        int[] out = new int[cells.size()];
        int n = 0;
        for (int cell : cells) out[n++] = cell;
        return out;
    }

    /**
     * The block state shown for a preview cell: the cell itself at scale 1, otherwise the representative
     * of the structure cells it covers, chosen by block name.
     */
    private int representativeId(int[] providerIds, int previewCell) {
        // At scale 1 the preview cell index is also the structure cell index.
        if (preview.scale() <= 1) return providerIds[previewCell];
        var previewSize = preview.size();
        int px = previewCell % previewSize.getX();
        int pz = previewCell / previewSize.getX() % previewSize.getZ();
        int py = previewCell / (previewSize.getX() * previewSize.getZ());
        var raw = size;
        return StructurePreviewCells.representative(
                raw,
                (x, y, z) -> providerIds[StructureLiveView.index(x, y, z, raw)],
                StructureBlockEntity::isEmptyState,
                StructureBlockEntity.airId(),
                px,
                py,
                pz,
                preview.scale(),
                StructureBlockEntity::rankById);
    }

    /** Orders block states by their block's registry name. */
    private static int rankById(int blockA, int blockB) {
        return nameOf(blockA).compareTo(nameOf(blockB));
    }

    /**
     * A state id with no state ranks as the empty name.
     */
    private static String nameOf(int stateId) {
        var state = Block.stateById(stateId);
        return state == null ? "" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static int airId() {
        return Block.getId(Blocks.AIR.defaultBlockState());
    }

    private static boolean isEmptyState(int stateId) {
        var state = Block.stateById(stateId);
        return state == null || state.isAir();
    }

    /**
     * What a {@code moving_piston} cell is doing: the state it moves and the packed unit direction of the
     * move.
     *
     * @return {state id of the moving state, packed direction}, or {@code null} for a cell with no movement
     *     readable from it
     */
    @Nullable
    public static int[] movingRecord(ServerLevel pocket, BlockPos cell) {
        if (!(pocket.getBlockEntity(cell) instanceof PistonMovingBlockEntity piston)) return null;
        BlockState moved = piston.getMovedState();
        // A moved state that is air or another placeholder has nothing to show.
        if (moved.isAir() || moved.is(Blocks.MOVING_PISTON)) return null;
        // The offsets at partial tick 0 give only the sign of the move, one unit per axis.
        int dx = (int) Math.signum(piston.getXOff(0f));
        int dy = (int) Math.signum(piston.getYOff(0f));
        int dz = (int) Math.signum(piston.getZOff(0f));
        // No offset on any axis means no direction can be packed, so the cell is treated as not
        // moving.
        if (dx == 0 && dy == 0 && dz == 0) return null;
        return new int[] {Block.getId(moved), StructureLiveView.packFrom(dx, dy, dz)};
    }

    /** Finishes the moving-piston placeholders in this product's plot that have stood too long. */
    private void watchStuckMoves(ServerLevel pocket, long gameTime) {
        if (size == null) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        int count = StructureLiveView.count(size);
        // A size change resizes the array, which also restarts every cell's clock.
        if (stuckPlaceholderSince.length != count) stuckPlaceholderSince = new long[count];
        finishStuckMoves(pocket, plot.origin(), size, stuckPlaceholderSince, gameTime);
    }

    /**
     * Replaces every moving-piston placeholder that has stood for {@link #STUCK_PLACEHOLDER_TICKS} ticks or
     * more with the block it was moving, or with air.
     *
     * @return how many were finished
     */
    public static int finishStuckMoves(ServerLevel pocket, BlockPos origin, Vec3i size, long[] since, long gameTime) {
        int finished = 0;
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    int at = StructureLiveView.index(x, y, z, size);
                    BlockPos cell = origin.offset(x, y, z);
                    if (!pocket.getBlockState(cell).is(Blocks.MOVING_PISTON)) {
                        since[at] = 0;
                        continue;
                    }
                    // A since value of 0 means the cell was not holding a placeholder at the last
                    // check. The first sighting only starts the clock.
                    if (since[at] == 0) {
                        since[at] = gameTime;
                        continue;
                    }
                    long stood = gameTime - since[at];
                    // Counted from the first check that saw it. When checks come every tenth tick,
                    // a placeholder first seen at tick 100 is found at 110 with 10 ticks stood and
                    // finished then. In a burst it is finished at 104.
                    if (stood < STUCK_PLACEHOLDER_TICKS) continue;
                    since[at] = 0;
                    BlockState moved = pocket.getBlockEntity(cell) instanceof PistonMovingBlockEntity piston
                            ? piston.getMovedState()
                            : Blocks.AIR.defaultBlockState();
                    // A placeholder whose moved state is itself a placeholder becomes air, so it
                    // is not planted again.
                    if (moved.is(Blocks.MOVING_PISTON)) moved = Blocks.AIR.defaultBlockState();
                    // UPDATE_ALL so the neighbours in the plot react to the finished block.
                    pocket.setBlock(cell, moved, Block.UPDATE_ALL);
                    finished++;
                    if (RCConfig.debugLog()) {
                        boolean blocks = pocket.shouldTickBlocksAt(
                                ChunkPos.asLong(cell.getX() >> 4, cell.getZ() >> 4));
                        boolean entities = pocket.isPositionEntityTicking(cell);
                        RCConfig.LOGGER.info(
                                "[redstonecircuit] pocket: finished a moving-piston placeholder that had stood for {} tick(s) at {} of the plot at {}: it was moving {} (that chunk: blockTicking={}, entityTicking={})",
                                stood,
                                cell.toShortString(),
                                origin.toShortString(),
                                BuiltInRegistries.BLOCK
                                        .getKey(moved.getBlock())
                                        .getPath(),
                                blocks,
                                entities);
                    }
                }
            }
        }
        return finished;
    }

    /**
     * The sample the next diff runs against: the new one when everything was sent, otherwise the old one
     * with only the sent cells taken over, so what was cut off is still in the next diff.
     */
    private int[] claimSent(int[] now, int[] sent) {
        if (sent.length == preview.cellCount() || lastLiveSample == now) return now;
        if (preview.scale() <= 1) return StructureLiveView.remember(now, sent, lastLiveSample);
        StructurePreviewCells.claim(now, lastLiveSample, sent, size, preview.size(), preview.scale());
        // The old array stays the baseline, so the buffer that held `now` is the one sampleBuffer
        // hands out next time.
        return lastLiveSample;
    }

    /** Reads every cell of the plot and notes the piston moves in flight. */
    private int[] sample(ServerLevel pocket, PocketSpace.Plot plot) {
        int count = StructureLiveView.count(size);
        if (liveWorldBuffer.length != count) liveWorldBuffer = new int[count];
        int[] believed = sampleBuffer(count);
        int[] ids = liveWorldBuffer;
        // Cleared per sample, so only moves seen in this sample are sent.
        sampleMoves.clear();
        for (int y = 0; y < size.getY(); y++) {
            for (int z = 0; z < size.getZ(); z++) {
                for (int x = 0; x < size.getX(); x++) {
                    BlockPos cell = plot.origin().offset(x, y, z);
                    BlockState sampled = pocket.getBlockState(cell);
                    int at = StructureLiveView.index(x, y, z, size);
                    ids[at] = Block.getId(sampled);
                    if (sampled.is(Blocks.MOVING_PISTON)) {
                        int[] moving = movingRecord(pocket, cell);
                        // Recorded by cell index, with the moved state id and the packed
                        // direction, for sendMoves.
                        if (moving != null) sampleMoves.add(new int[] {at, moving[0], moving[1]});
                    }
                }
            }
        }
        // The raw read stays in liveWorldBuffer; what is returned and diffed is the alternating
        // buffer that believeInto fills.
        StructureLiveView.believeInto(ids, Block.getId(Blocks.MOVING_PISTON.defaultBlockState()), lastLiveSample, believed);
        return believed;
    }

    /**
     * Sets the block's light level from the power and block light at the watched plot cells; any light
     * shows at least 7.
     */
    void updateIndicator(ServerLevel pocket) {
        Level level = getLevel();
        if (level == null || size == null) return;
        PocketSpace.Plot plot = PocketSpace.of(pocket).plots().get(plotIndex);
        if (plot == null) return;
        int lit = 0;
        for (BlockPos local : StructureIndicator.watchedCells(size, tableCells())) {
            BlockPos cell = plot.origin().offset(local);
            // Reads the signal the block gives upward, then also counts its block light.
            int power = pocket.getBlockState(cell).getSignal(pocket, cell, Direction.UP);
            power = Math.max(power, pocket.getBrightness(LightLayer.BLOCK, cell));
            lit = Math.max(lit, Math.min(15, power));
            // The floor is applied after each cell. A strongest reading of 3 lights at 7, 12 stays
            // 12, and a light level over 15 is capped at 15.
            if (lit > 0) lit = Math.max(7, lit);
        }
        BlockState state = getBlockState();
        // Set only on a change, and with UPDATE_CLIENTS only, so neighbours get no block update
        // from the indicator.
        if (state.getBlock() instanceof StructureBlock && state.getValue(StructureBlock.LIGHT) != lit) {
            level.setBlock(getBlockPos(), state.setValue(StructureBlock.LIGHT, lit), Block.UPDATE_CLIENTS);
        }
    }

    /** The watcher range of the live view, in blocks. */
    private static final double LIVE_VIEW_RANGE = 48.0;

    private static final double LIVE_VIEW_RANGE_SQ = LIVE_VIEW_RANGE * LIVE_VIEW_RANGE;
    private static final int LIVE_VIEW_INTERVAL = 10;

    /** The sample the next diff runs against. */
    private int[] lastLiveSample;

    /** The sync torches inside this product's own plot, rescanned on a slow interval. */
    private List<StructurePayload.SyncTorchEntry> groupTorches = List.of();

    public List<StructurePayload.SyncTorchEntry> groupTorches() {
        return groupTorches;
    }

    private List<StructurePayload.SyncTorchEntry> readGroupTorches() {
        // Only a server level with a pocket and a plot has torches to read; otherwise the list is
        // empty.
        if (!(level instanceof ServerLevel carrier) || carrier.getServer() == null || plotIndex < 0) return List.of();
        ServerLevel pocket = PocketDimension.of(carrier.getServer());
        if (pocket == null) return List.of();
        BlockPos origin = PocketSpace.originOf(plotIndex);
        InnerRedstoneStore store = InnerRedstoneStore.get(pocket);
        List<StructurePayload.SyncTorchEntry> out = new ArrayList<>();
        for (BlockPos pos : store.syncTorchPositions()) {
            int channel = store.syncTorchChannelAt(pos);
            // A channel of 0 or less is skipped.
            if (channel <= 0) continue;
            BlockPos local = pos.subtract(origin);
            // Torches outside the plot's extent are dropped. With origin (1000, 64, 0) and size
            // 3×3×3, a torch at (1002, 64, 1) is kept as local (2, 0, 1); one at (1003, 64, 1) is
            // dropped.
            if (local.getX() < 0
                    || local.getY() < 0
                    || local.getZ() < 0
                    || local.getX() >= size.getX()
                    || local.getY() >= size.getY()
                    || local.getZ() >= size.getZ()) continue;
            out.add(new StructurePayload.SyncTorchEntry(local, channel));
        }
        return List.copyOf(out);
    }

    private void refreshGroupTorches() {
        List<StructurePayload.SyncTorchEntry> now = readGroupTorches();
        // Clients are sent an update only when the list actually changed.
        if (now.equals(groupTorches)) return;
        groupTorches = now;
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    private void putGroupTorches(CompoundTag tag) {
        // Read fresh from the pocket when the tag is built, and kept as the current list.
        groupTorches = readGroupTorches();
        if (groupTorches.isEmpty()) return;
        StructurePayload.SyncTorchEntry.CODEC
                .listOf()
                .encodeStart(NbtOps.INSTANCE, groupTorches)
                .result()
                .ifPresent(encoded -> tag.put("group_torches", encoded));
    }

    private void readGroupTorches(CompoundTag tag) {
        groupTorches = tag.contains("group_torches")
                ? StructurePayload.SyncTorchEntry.CODEC
                        .listOf()
                        .parse(NbtOps.INSTANCE, tag.get("group_torches"))
                        .result()
                        .orElse(List.of())
                : List.of();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (structureId != null) {
            UUIDUtil.CODEC
                    .encodeStart(NbtOps.INSTANCE, structureId)
                    .result()
                    .ifPresent(encoded -> tag.put("structure", encoded));
        }
        tag.putString("name", name);
        Vec3i.CODEC.encodeStart(NbtOps.INSTANCE, size).result().ifPresent(encoded -> tag.put("size", encoded));
        tag.putString("io_mode", ioMode.getSerializedName());
        tag.putInt("nesting_depth", nestingDepth);
        // Only the saved data keeps the plot; getUpdateTag leaves it out.
        tag.putInt("plot", plotIndex);
        putFaces(tag);
        putManual(tag);
        putOutput(tag);
        putPreview(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        structureId = tag.contains("structure")
                ? UUIDUtil.CODEC
                        .parse(NbtOps.INSTANCE, tag.get("structure"))
                        .result()
                        .orElse(null)
                : null;
        name = tag.contains("name") ? tag.getString("name") : "structure";
        size = tag.contains("size")
                ? Vec3i.CODEC
                        .parse(NbtOps.INSTANCE, tag.get("size"))
                        .result()
                        .orElse(new Vec3i(1, 1, 1))
                : new Vec3i(1, 1, 1);
        // Runs after the size is read, so the live view never diffs against a sample of the old
        // size.
        forgetLiveView();
        // A missing or unknown name falls back to ACTIVATION_FACES.
        ioMode = readIoMode(tag.getString("io_mode"));
        nestingDepth = tag.getInt("nesting_depth");
        // A tag without a plot loads as having none, which makes the next server tick try a
        // repair.
        plotIndex = tag.contains("plot") ? tag.getInt("plot") : -1;
        faces = readFaces(tag);
        manual = readManual(tag);
        output = readOutput(tag);
        preview = tag.contains("preview")
                ? StructurePreview.CODEC
                        .parse(NbtOps.INSTANCE, tag.get("preview"))
                        .result()
                        .orElse(null)
                : null;
        readGroupTorches(tag);
    }

    /** The data sent to clients; unlike the saved data it carries the sync torches and not the plot. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (structureId != null) {
            UUIDUtil.CODEC
                    .encodeStart(NbtOps.INSTANCE, structureId)
                    .result()
                    .ifPresent(encoded -> tag.put("structure", encoded));
        }
        tag.putString("name", name);
        Vec3i.CODEC.encodeStart(NbtOps.INSTANCE, size).result().ifPresent(encoded -> tag.put("size", encoded));
        tag.putString("io_mode", ioMode.getSerializedName());
        tag.putInt("nesting_depth", nestingDepth);
        putFaces(tag);
        putManual(tag);
        putOutput(tag);
        putPreview(tag);
        putGroupTorches(tag);
        return tag;
    }

    private void putManual(CompoundTag tag) {
        if (manual.isEmpty()) return;
        ActivationTable.ManualEntry.CODEC
                .listOf()
                .encodeStart(NbtOps.INSTANCE, manual)
                .result()
                .ifPresent(encoded -> tag.put("manual", encoded));
    }

    private static List<ActivationTable.ManualEntry> readManual(CompoundTag tag) {
        return tag.contains("manual")
                ? ActivationTable.ManualEntry.CODEC
                        .listOf()
                        .parse(NbtOps.INSTANCE, tag.get("manual"))
                        .result()
                        .orElse(List.of())
                : List.of();
    }

    private void putOutput(CompoundTag tag) {
        if (output.isEmpty()) return;
        ActivationTable.OUTPUT_CODEC
                .encodeStart(NbtOps.INSTANCE, output)
                .result()
                .ifPresent(encoded -> tag.put("output", encoded));
    }

    private static List<ActivationTable.OutputEntry> readOutput(CompoundTag tag) {
        return tag.contains("output")
                ? ActivationTable.OUTPUT_CODEC
                        .parse(NbtOps.INSTANCE, tag.get("output"))
                        .result()
                        .orElse(List.of())
                : List.of();
    }

    private void putPreview(CompoundTag tag) {
        if (preview == null) return;
        StructurePreview.CODEC
                .encodeStart(NbtOps.INSTANCE, preview)
                .result()
                .ifPresent(encoded -> tag.put("preview", encoded));
    }

    private void putFaces(CompoundTag tag) {
        if (faces.isEmpty()) return;
        ActivationTable.TABLE_CODEC
                .encodeStart(NbtOps.INSTANCE, faces)
                .result()
                .ifPresent(encoded -> tag.put("faces", encoded));
    }

    private static Map<Direction, List<ActivationTable.FaceEntry>> readFaces(CompoundTag tag) {
        return tag.contains("faces")
                ? ActivationTable.TABLE_CODEC
                        .parse(NbtOps.INSTANCE, tag.get("faces"))
                        .result()
                        .orElse(Map.of())
                : Map.of();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static IoMode readIoMode(String name) {
        for (IoMode mode : IoMode.values()) {
            if (mode.getSerializedName().equals(name)) return mode;
        }
        return IoMode.ACTIVATION_FACES;
    }
}
