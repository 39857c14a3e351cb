package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.logic.SyncTorchRule;
import com.sellatra.redstonecircuit.structure.NestedPreviews;
import com.sellatra.redstonecircuit.structure.PreviewLod;
import com.sellatra.redstonecircuit.structure.StructureLiveView;
import com.sellatra.redstonecircuit.structure.StructurePayload;
import com.sellatra.redstonecircuit.structure.StructurePreview;
import com.sellatra.redstonecircuit.structure.StructurePreviewCells;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/**
 * Geometry for a {@link StructurePreview}: the palette resolved to block states, nested structures expanded
 * inside their cells, and a live view's sliding blocks drawn in motion.
 *
 * Cells are cached by the preview's content hash, so the palette resolution and the occlusion cull are not
 * redone on every frame.
 */
@OnlyIn(Dist.CLIENT)
final class StructurePreviewGeometry {

    /** Which miniature is wanted: the whole build, or a half-size icon. See {@link #drawnSize}. */
    enum Detail { FULL, ICON }

    /** How many levels of nested structures are expanded. */
    private static final int MAX_NESTED_DEPTH = 3;

    /** Drawn in place of a nested structure that is not expanded. */
    private static final net.minecraft.world.level.block.state.BlockState NESTED_STAND_IN =
            Blocks.STRUCTURE_BLOCK.defaultBlockState();

    /**
     * @param state  what to render
     * @param x      where in the (drawn) structure
     * @param nested the preview this cell expands into, or null for an ordinary block
     * @param inside this cell's own expansion, already culled; empty for an ordinary block or a stand-in
     * @param hidden bit mask of faces, by {@link Direction} ordinal, that are not drawn
     */
    record Cell(net.minecraft.world.level.block.state.BlockState state, int x, int y, int z,
                @org.jetbrains.annotations.Nullable StructurePreview nested,
                java.util.List<Cell> inside, int hidden) {
        Cell(final net.minecraft.world.level.block.state.BlockState state, final int x, final int y, final int z) {
            // A mask of 0 draws every face.
            this(state, x, y, z, null, java.util.List.of(), 0);
        }

        Cell(final net.minecraft.world.level.block.state.BlockState state, final int x, final int y, final int z,
                final @org.jetbrains.annotations.Nullable StructurePreview nested,
                final java.util.List<Cell> inside) {
            this(state, x, y, z, nested, inside, 0);
        }

        /**
         * Returns a copy with a new mask. Cells are never changed in place.
         */
        Cell withHidden(final int hidden) { return new Cell(state, x, y, z, nested, inside, hidden); }
    }

    /** LRU cache of resolved cells, bounded so that previews no longer shown are dropped. */
    private static final int CACHE_LIMIT = 64;
    /**
     * Access-ordered map: every get or put makes its entry the youngest, and once more than
     * CACHE_LIMIT entries are held, the least recently used one is evicted.
     */
    private static final Map<CellKey, List<Cell>> CACHE =
            new LinkedHashMap<CellKey, List<Cell>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<CellKey, List<Cell>> eldest) {
                    return size() > CACHE_LIMIT;
                }
            };

    /** Whether an unbalanced pose stack has already been logged. */
    private static boolean reportedUnbalanced;

    /**
     * Keyed by the preview's content hash and the detail, plus the position and revision of a live view, so a
     * live view is rebuilt whenever its revision changes.
     */
    private record CellKey(int hash, boolean live, long livePos, int revision, Detail detail) {}

    /** The size of the grid as drawn: the preview's size, or half of it for an icon. */
    static Vec3i drawnSize(final StructurePreview preview, final Detail detail) {
        // For an icon this is the halved size, which the icon cells are indexed against.
        return detail == Detail.ICON ? PreviewLod.half(preview.size()) : preview.size();
    }

    /** The build as cells, in build coordinates, nested expanded. */
    static List<Cell> cells(final Level level, final StructurePreview preview) {
        return cells(level, preview, null, null, 0, Detail.FULL);
    }

    /** What will actually be drawn versus what was asked for: an icon only when the config allows it. */
    static Detail effective(final Detail wanted) {
        // An icon asked for while the config disables icon detail is drawn at full detail.
        return wanted == Detail.ICON && RCConfig.structurePreviewIconDetail() ? Detail.ICON : Detail.FULL;
    }

    /** The build as cells at the given detail. */
    static List<Cell> cells(final Level level, final StructurePreview preview, final Detail detail) {
        return cells(level, preview, null, null, 0, detail);
    }

    /**
     * @param liveAt   where the level is being followed, so that a change made to it shows up here; null for a
     *                 build that does not live in the world
     * @param liveSize the raw structure's extent, used to read the live moves; null to use the preview's size
     */
    static List<Cell> cells(final Level level, final StructurePreview preview,
            final @org.jetbrains.annotations.Nullable BlockPos liveAt,
            final @org.jetbrains.annotations.Nullable Vec3i liveSize) {
        return cells(level, preview, liveAt, liveSize, 0, Detail.FULL);
    }

    private static List<Cell> cells(final Level level, final StructurePreview preview,
            final @org.jetbrains.annotations.Nullable BlockPos liveAt,
            final @org.jetbrains.annotations.Nullable Vec3i liveSize, final int depth,
            final Detail detail) {
        // Only the top-level build follows the world; nested expansions are always read from their
        // palettes and are cached without a position or revision.
        final boolean live = depth == 0 && liveAt != null && StructureLiveViews.has(liveAt);
        // A new revision at the same position gives a new key, so the cache misses and the cells
        // are rebuilt.
        final CellKey key = new CellKey(preview.hash(), live, live ? liveAt.asLong() : 0L,
                live ? StructureLiveViews.revisionAt(liveAt) : 0, detail);
        final List<Cell> hit = CACHE.get(key);
        // Cached lists come from List.copyOf and cannot be modified, so every caller shares the
        // same list.
        if (hit != null) return hit;

        final Slides slides = live ? slides(StructureLiveViews.movesAt(liveAt), liveSize, preview) : null;
        // An empty set when not live, so the check below skips nothing.
        final Set<Integer> leaving = slides == null ? Set.of() : slides.leaving();
        final BlockState[] palette = resolvePalette(level, preview);
        // The nested preview of each palette entry, so the loop below is not parsing them by the cell.
        final StructurePreview[] nestedByID = new StructurePreview[palette.length];
        for (int paletteID = 0; paletteID < palette.length; paletteID++) {
            // Resolved once per palette entry, not once per cell.
            nestedByID[paletteID] = NestedPreviews.inside(preview.palette().get(paletteID));
        }

        final List<Cell> built = new ArrayList<>(preview.cellCount());
        // Cells are built in y, then z, then x order.
        for (int y = 0; y < preview.size().getY(); y++) {
            for (int z = 0; z < preview.size().getZ(); z++) {
                for (int x = 0; x < preview.size().getX(); x++) {
                    final int cell = StructureLiveView.index(x, y, z, preview.size());
                    if (leaving.contains(cell)) continue; // the block here is sliding away and is drawn moving

                    int paletteID = preview.cells().get(preview.index(x, y, z));
                    // A live state, when present, overrides the palette. The palette ID is then
                    // not range-checked, which is why the nested lookup below checks it again.
                    BlockState state = live ? stateOf(liveAt, cell) : null;
                    if (state == null) {
                        // An ID outside the palette has no block; the cell is skipped instead of
                        // failing.
                        if (paletteID < 0 || paletteID >= palette.length) continue;
                        state = palette[paletteID];
                    }
                    if (state.isAir()) continue;

                    if (state.getBlock() == RCRegistry.STRUCTURE.get()) {
                        final StructurePreview nested = paletteID >= 0 && paletteID < nestedByID.length
                                ? nestedByID[paletteID] : null;
                        // Expand only a nested preview that has cells, up to the depth limit; otherwise a
                        // stand-in block marks it.
                        if (nested != null && nested.cellCount() > 0 && depth < MAX_NESTED_DEPTH) {
                            built.add(new Cell(state, x, y, z, nested, cells(level, nested, null, null, depth + 1, detail)));
                        } else {
                            built.add(new Cell(NESTED_STAND_IN, x, y, z));
                        }
                    } else {
                        built.add(new Cell(state, x, y, z));
                    }
                }
            }
        }
        // The cells are culled at full size first; the icon below works from what survived.
        List<Cell> result = List.copyOf(cull(built, preview.size()));

        // The icon: the culled cells reduced to half size by block rank, then culled again at that size.
        if (detail == Detail.ICON) {
            final Vec3i halfSize = PreviewLod.half(preview.size());
            // One slot per full-size cell. Slots with no kept cell stay 0, and 0 is skipped below
            // as empty.
            final int[] asIDs = new int[preview.size().getX() * preview.size().getY() * preview.size().getZ()];
            for (final Cell cell : result) {
                asIDs[StructurePreviewVoxels.index(cell.x(), cell.y(), cell.z(), preview.size())] =
                        Block.getId(cell.state());
            }
            // Block state IDs are numbered in order of block registry name, so the halving works
            // on ranks instead of raw IDs.
            final var ranked = StructurePreviewCells.numbering(asIDs, StructurePreviewGeometry::rankById);
            final int[] minified = PreviewLod.half(ranked.cells(), 0, preview.size(), halfSize);
            final List<Cell> minor = new ArrayList<>();
            for (int y = 0; y < halfSize.getY(); y++) {
                for (int z = 0; z < halfSize.getZ(); z++) {
                    for (int x = 0; x < halfSize.getX(); x++) {
                        final int id = minified[StructurePreviewVoxels.index(x, y, z, halfSize)];
                        if (id != 0) {
                            // The rank is turned back into a block state ID. Icon cells never
                            // carry a nested expansion.
                            minor.add(new Cell(Block.stateById(ranked.value(id)), x, y, z));
                        }
                    }
                }
            }
            result = List.copyOf(cull(minor, halfSize));
        }

        // A live view keeps only its latest revision in the cache.
        if (live) CACHE.keySet().removeIf(other -> other.live() && other.livePos() == key.livePos());
        // The purge runs before the put, so the new entry is not removed with the older revisions
        // it replaces.
        CACHE.put(key, result);
        return result;
    }

    /** Orders block state ids by their block's registry name. */
    private static int rankById(final int left, final int right) {
        return nameOf(left).compareTo(nameOf(right));
    }

    private static String nameOf(final int id) {
        final BlockState state = Block.stateById(id);
        // An ID with no state yields an empty name, which sorts before every registered name.
        return state == null ? "" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Drops the cells hidden behind blocking neighbours and, when faces are enabled, marks which faces of each
     * kept cell are covered. A block blocks when it occludes and renders solid.
     */
    private static List<Cell> cull(final List<Cell> cells, final Vec3i size) {
        final boolean[] blocking = new boolean[size.getX() * size.getY() * size.getZ()];
        for (final Cell cell : cells) {
            // A nested structure never blocks.
            if (cell.nested() != null) continue;
            // Checked against an empty getter at the origin, because a preview cell has no world
            // position of its own.
            blocking[StructurePreviewVoxels.index(cell.x(), cell.y(), cell.z(), size)] =
                    cell.state().canOcclude()
                            && cell.state().isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }

        final boolean[] visible = StructurePreviewVoxels.kept(size, blocking, RCConfig.structurePreviewCull());
        // With faces off, cells keep the mask they were built with, which is 0, so every face is
        // drawn.
        final boolean faces = RCConfig.structurePreviewFaces();
        final List<Cell> kept = new ArrayList<>(cells.size());
        for (final Cell cell : cells) {
            if (!visible[StructurePreviewVoxels.index(cell.x(), cell.y(), cell.z(), size)]) continue;
            // Faces covered by blocking neighbours are left out when the cell is drawn.
            kept.add(faces ? cell.withHidden(StructurePreviewVoxels.faces(
                    cell.x(), cell.y(), cell.z(), size, blocking)) : cell);
        }
        return kept;
    }

    /** Blocks sliding in a live view: the arrivals by preview cell, and the cells they leave. */
    private record Slides(Map<Integer, StructureLiveViews.Move> arriving, Set<Integer> leaving) {}

    @Nullable
    private static BlockState stateOf(final BlockPos at, final int cell) {
        return StructureLiveViews.stateAt(at, cell);
    }

    /**
     * Maps live moves from the raw structure grid onto the preview's grid. Moves whose source lies outside the
     * raw grid, or that stay within one preview cell, are dropped.
     */
    private static @org.jetbrains.annotations.Nullable Slides slides(
            final @org.jetbrains.annotations.Nullable Map<Integer, StructureLiveViews.Move> moves,
            final @org.jetbrains.annotations.Nullable Vec3i liveSize, final StructurePreview preview) {
        // Null means no sliding. Every caller treats a null Slides as nothing leaving and nothing
        // to animate.
        if (moves == null || moves.isEmpty()) return null;
        final Vec3i source = liveSize != null ? liveSize : preview.size();
        final Vec3i s = preview.size();
        final Map<Integer, StructureLiveViews.Move> arriving = new LinkedHashMap<>();
        final Set<Integer> leaving = new HashSet<>();
        for (final var entry : moves.entrySet()) {
            final int target = entry.getKey();
            // Move keys are cell indexes in the raw structure grid, so they are decoded against
            // the raw size, not the preview size.
            final int x = StructurePreviewCells.rawX(target, source);
            final int y = StructurePreviewCells.rawY(target, source);
            final int z = StructurePreviewCells.rawZ(target, source);
            final int offset = entry.getValue().from();

            // The block started at the target plus the move's offset.
            final int sourceX = x + StructureLiveView.fromX(offset);
            final int sourceY = y + StructureLiveView.fromY(offset);
            final int sourceZ = z + StructureLiveView.fromZ(offset);
            if (sourceX < 0 || sourceY < 0 || sourceZ < 0
                    || sourceX >= source.getX() || sourceY >= source.getY() || sourceZ >= source.getZ()) continue;

            // Both ends of the move are mapped into preview cells. The offset is recomputed in
            // preview units from their difference.
            final int cellX = StructurePreviewCells.previewCoordinate(x, preview.scale(), s.getX());
            final int cellY = StructurePreviewCells.previewCoordinate(y, preview.scale(), s.getY());
            final int cellZ = StructurePreviewCells.previewCoordinate(z, preview.scale(), s.getZ());
            final int offsetX = StructurePreviewCells.previewCoordinate(sourceX, preview.scale(), s.getX()) - cellX;
            final int offsetY = StructurePreviewCells.previewCoordinate(sourceY, preview.scale(), s.getY()) - cellY;
            final int offsetZ = StructurePreviewCells.previewCoordinate(sourceZ, preview.scale(), s.getZ()) - cellZ;
            if (offsetX == 0 && offsetY == 0 && offsetZ == 0) continue; // no movement at the preview's scale

            // Keyed by the destination preview cell, so a later move into the same cell replaces
            // an earlier one.
            arriving.put(StructureLiveView.index(cellX, cellY, cellZ, s), new StructureLiveViews.Move(
                    entry.getValue().stateId(), StructureLiveView.packFrom(offsetX, offsetY, offsetZ),
                    entry.getValue().startTick()));
            // The source cell in the preview grid. The cell builder skips it so that the block is
            // not also drawn standing still.
            leaving.add(StructureLiveView.index(cellX + offsetX, cellY + offsetY, cellZ + offsetZ, s));
        }
        return new Slides(arriving, leaving);
    }

    private static BlockState[] resolvePalette(final Level level, final StructurePreview preview) {
        final var blocks = level.holderLookup(Registries.BLOCK);
        // One state for each palette entry, in the same order, so a palette ID indexes this array
        // directly.
        final BlockState[] palette = new BlockState[preview.palette().size()];
        for (int paletteID = 0; paletteID < palette.length; paletteID++) {
            BlockState state;
            try {
                state = NbtUtils.readBlockState(blocks, NestedPreviews.stateTag(preview.palette().get(paletteID)));
            } catch (final RuntimeException unknown) { // an entry that cannot be read is drawn as air
                state = Blocks.AIR.defaultBlockState();
            }
            palette[paletteID] = state;
        }
        return palette;
    }

    /**
     * Draws the cells through the baked mesh when it is available, otherwise cell by cell; sliding blocks are
     * drawn on top. The pose stack is restored to where it was found.
     */
    static void draw(final PoseStack pose, final MultiBufferSource buffer, final List<Cell> cells,
            final StructurePreview preview, final BlockRenderDispatcher dispatcher,
            final @org.jetbrains.annotations.Nullable Map<Integer, StructureLiveViews.Move> moves, final long tick,
            final float partial, final @org.jetbrains.annotations.Nullable Vec3i liveSize,
            final @org.jetbrains.annotations.Nullable BlockPos livePos, final String renderType, final Detail detail) {
        // Remember where this started, so nothing drawn can leave the stack deeper or shallower than it was found.
        final PoseStack.Pose restoreTo = pose.last();
        try {
            final Slides slides = slides(moves, liveSize, preview);
            // The mesh is drawn at the pose from before the half-block shift, because bake applies
            // that same shift while capturing.
            final boolean baked = StructurePreviewMesh.draw(pose.last().pose(), preview, liveRevision(livePos),
                    cells, dispatcher, detail);
            // This push is never popped inside the try block; the restore in the finally pops it,
            // so one level left over is the normal case.
            pose.pushPose();
            pose.translate(0.5, 0, 0.5);
            if (baked) {
                // The mesh holds the still cells; only the sliding blocks are left to draw.
                if (slides != null) drawInsideCube(pose, buffer, List.of(), preview, detail, dispatcher, slides, tick, partial);
            } else {
                drawInsideCube(pose, buffer, cells, preview, detail, dispatcher, slides, tick, partial);
            }
        } finally {
            // The restore unwinds to the pose remembered on entry. A count above one means
            // something besides the half-block push was left open, and that is logged only once
            // per session.
            if (PoseStackGuard.restore(pose, restoreTo) > 1 && !reportedUnbalanced) {
                reportedUnbalanced = true;
                RCConfig.LOGGER.warn("[redstonecircuit] structure preview: a draw pass left the pose stack deeper than it found it; the stack was restored, but that is a bug");
            }
        }
    }

    /** The live view's revision at the position, or 0 when there is no live view. */
    static int liveRevision(final @org.jetbrains.annotations.Nullable BlockPos livePos) {
        return livePos != null && StructureLiveViews.has(livePos) ? StructureLiveViews.revisionAt(livePos) : 0;
    }

    /**
     * Draws lines between the preview's Sync Torches that share a channel, anchored at the centres of their
     * cells in the full-detail miniature. Nothing is drawn for fewer than two torches.
     */
    static void drawGroupLines(final PoseStack pose, final MultiBufferSource buffer, final StructurePreview preview,
            final @org.jetbrains.annotations.Nullable Vec3i declaredSize,
            final List<StructurePayload.SyncTorchEntry> syncTorches) {
        // Without the payload's size the torch positions cannot be mapped, and one torch has
        // nothing to link to.
        if (declaredSize == null || syncTorches == null || syncTorches.size() < 2) return;
        final Vec3i miniature = drawnSize(preview, Detail.FULL);
        final float side = StructurePreviewVoxels.miniatureScale(miniature);

        final Map<Integer, List<SyncGroupLines.Spot>> groups = new java.util.LinkedHashMap<>();
        for (final StructurePayload.SyncTorchEntry torch : syncTorches) {
            // Null entries and torches without a valid channel are left out of every group.
            if (torch == null || !SyncTorchRule.isChannel(torch.channel())) continue;
            final BlockPos at = torch.localPos();
            // Build coordinates are mapped against the payload's size.
            final int cellX = StructurePreviewCells.previewCoordinate(at.getX(), preview.scale(), declaredSize.getX());
            final int cellY = StructurePreviewCells.previewCoordinate(at.getY(), preview.scale(), declaredSize.getY());
            final int cellZ = StructurePreviewCells.previewCoordinate(at.getZ(), preview.scale(), declaredSize.getZ());
            // The centre of the torch's cell, not its corner.
            final float[] corner = StructurePreviewVoxels.miniatureCorner(miniature, cellX, cellY, cellZ);
            // Half a cell is added on each axis to move from the corner to the centre.
            final float midX = corner[0] + side / 2f;
            final float midY = corner[1] + side / 2f;
            final float midZ = corner[2] + side / 2f;
            groups.computeIfAbsent(torch.channel(), key -> new ArrayList<>()).add(new SyncGroupLines.Spot(null, null, midX, midY, midZ));
        }
        // Every torch may have been filtered out, and then no line buffer is requested.
        if (groups.isEmpty()) return;

        final VertexConsumer lines = buffer.getBuffer(SyncGroupLines.lineType());
        for (final var group : groups.entrySet()) {
            final int color = SyncGroupLines.argbOf(group.getKey());
            for (final SyncGroupLines.Link link : SyncGroupLines.links(group.getKey(), group.getValue(),
                    SyncGroupLines.WorldGate.OPEN)) {
                SyncGroupLines.emitSegment(pose.last(), lines, link.world(), color);
            }
        }
    }

    /** Draws the still cells, upright and without slides, into the given buffers for baking. */
    static void bake(final MultiBufferSource capture, final List<Cell> cells, final StructurePreview preview,
            final Detail detail, final BlockRenderDispatcher dispatcher) {
        // A fresh stack, so the baked mesh is captured in the preview's own space with only the
        // half-block shift.
        final PoseStack capturePose = new PoseStack();
        capturePose.pushPose();
        capturePose.translate(0.5, 0, 0.5);
        try {
            // Tick 0 and no slides, because the mesh only ever holds the still cells.
            drawInsideCube(capturePose, capture, cells, preview, detail, dispatcher, null, 0L, 0.0f);
        } finally {
            capturePose.popPose();
        }
    }

    private static void drawInsideCube(final PoseStack pose, final MultiBufferSource buffer,
            final List<Cell> cells, final StructurePreview preview, final Detail detail, final BlockRenderDispatcher dispatcher,
            final @org.jetbrains.annotations.Nullable Slides slides, final long tick, final float partial) {
        final Vec3i size = drawnSize(preview, detail);
        // One block is scaled down so that the whole drawn grid fits the miniature.
        final float modelScale = StructurePreviewVoxels.miniatureScale(size);
        pose.pushPose();
        try {
        pose.scale(modelScale, modelScale, modelScale);
        // x and z are centered; y starts at the surface
        pose.translate(-(((double) size.getX()) / 2), 0, -(((double) size.getZ()) / 2));

        for (final Cell cell : cells) {
            pose.pushPose();
            pose.translate(cell.x(), cell.y(), cell.z());
            if (cell.nested() != null) {
                // The same half-block shift as at the top level, so the nested grid is centred in
                // its cell once scaled down.
                pose.translate(0.5, 0, 0.5);
                // Nested builds are drawn without slides, so they never animate.
                drawInsideCube(pose, buffer, cell.inside(), cell.nested(), detail, dispatcher, null, tick, partial);
            } else {
                drawCell(pose, buffer, cell, dispatcher);
            }
            pose.popPose();
        }

        // Slides are drawn in the same scaled and centred frame, so their cell coordinates line up
        // with the still cells.
        drawMoves(pose, buffer, preview, dispatcher, slides, tick, partial);
        } finally { pose.popPose(); }
    }

    /**
     * Draws one block at full brightness. A block model with hidden faces is drawn quad by quad, skipping the
     * hidden sides; anything else is drawn whole.
     */
    private static void drawCell(final PoseStack pose, final MultiBufferSource buffer, final Cell cell,
            final BlockRenderDispatcher dispatcher) {
        final BlockState state = cell.state();
        final BlockColors colors = Minecraft.getInstance().getBlockColors();
        // Only a model block with some face hidden is drawn quad by quad; everything else goes
        // through renderSingleBlock.
        if (cell.hidden() != 0 && cell.nested() == null
                && state.getRenderShape() == RenderShape.MODEL) {
            final BakedModel model = dispatcher.getBlockModel(state);
            // Tint index 0 with no level or position, so position-dependent colours fall back to
            // whatever the colour provider gives for null.
            final int tint = colors.getColor(state, null, null, 0);
            // 0xRRGGBB unpacked to 0 to 1. For 0xFF8000 that is r 1.0, g about 0.502 and b 0.0.
            final float r = ((tint >> 16) & 0xff) / 255f, g = ((tint >> 8) & 0xff) / 255f, b = (tint & 0xff) / 255f;
            final RandomSource random = RandomSource.create();
            // A fixed seed, so the render types match the quads fetched with the same seed below.
            for (final RenderType type : model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)) {
                final VertexConsumer output = buffer.getBuffer(RenderTypeHelper.getEntityRenderType(type, false));
                // The seed is reset before each query so every side gets the same model variant.
                for (final Direction face : Direction.values()) {
                    // Bit n of the mask hides the face whose Direction ordinal is n.
                    if ((cell.hidden() & (1 << face.ordinal())) != 0) continue;
                    random.setSeed(42L);
                    putQuads(pose, output, model.getQuads(state, face, random, ModelData.EMPTY, type), r, g, b);
                }
                random.setSeed(42L);
                // Quads with no cull face are always drawn, whatever the mask says.
                putQuads(pose, output, model.getQuads(state, null, random, ModelData.EMPTY, type), r, g, b);
            }
            return;
        }
        dispatcher.renderSingleBlock(state, pose, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
    }

    /** Emits the quads at full brightness, tinting those that take the block colour. */
    private static void putQuads(final PoseStack pose, final VertexConsumer output, final List<BakedQuad> quads,
            final float r, final float g, final float b) {
        for (final BakedQuad quad : quads) {
            if (quad.isTinted()) {
                output.putBulkData(pose.last(), quad, Mth.clamp(r, 0, 1), Mth.clamp(g, 0, 1), Mth.clamp(b, 0, 1), 1, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            } else {
                // Untinted quads carry their own colour in the model
                output.putBulkData(pose.last(), quad, 1, 1, 1, 1, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /** Draws each arriving block part-way along its slide; a finished slide is not drawn. */
    private static void drawMoves(final PoseStack pose, final MultiBufferSource buffer,
            final StructurePreview preview, final BlockRenderDispatcher dispatcher,
            final @org.jetbrains.annotations.Nullable Slides slides, final long tick, final float partial) {
        if (slides == null || slides.arriving().isEmpty()) return;
        final Vec3i size = preview.size();
        for (final var entry : slides.arriving().entrySet()) {
            final StructureLiveViews.Move move = entry.getValue();
            // An unknown state ID yields null and is skipped, like air.
            final BlockState moving = Block.BLOCK_STATE_REGISTRY.byId(move.stateId());
            if (moving == null || moving.isAir()) continue;

            // At remaining 1 the block is drawn at its source and at 0 at its destination. With an
            // x offset of -2 and remaining 0.25, it is drawn half a block short of the
            // destination.
            final float remaining = 1.0f - StructureLiveView.slideProgress(move.startTick(), tick, partial);
            if (remaining <= 0.0f) continue;
            final int dropped = entry.getKey();
            // Decoded with x varying fastest, then z, then y. This has to match
            // StructureLiveView.index. For a size of 4x3x5, index 27 gives x 3, z 1, y 1.
            final int mx = dropped % size.getX(), mz = (dropped / size.getX()) % size.getZ(), my = dropped / (size.getX() * size.getZ());
            pose.pushPose();
            // The offset is scaled by what is left of the slide, so the block moves from its
            // source cell toward its destination.
            pose.translate(mx + StructureLiveView.fromX(move.from()) * remaining, my + StructureLiveView.fromY(move.from()) * remaining, mz + StructureLiveView.fromZ(move.from()) * remaining);
            dispatcher.renderSingleBlock(moving, pose, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private StructurePreviewGeometry() {}
}
