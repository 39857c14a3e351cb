// Stand-in for Minecraft's net.minecraft.world.level.Level (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.TickPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A world of block states kept in chunk maps (air where nothing was set), with entities and scheduled ticks. */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /**
     * Every dimension here shares this fixed range, y from -64 to 319; Minecraft reads the range
     * from each dimension's type.
     */
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    private static final DimensionType DIMENSION_TYPE = new DimensionType(MIN_Y, HEIGHT);

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final LevelData levelData;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private static RegistryAccess builtInAccess;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, LevelData levelData) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.levelData = levelData;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public DimensionType dimensionType() {
        return DIMENSION_TYPE;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    // ---- heights and chunks ----

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public int getMinBuildHeight() {
        return MIN_Y;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        // Any position inside the build height counts as loaded; Minecraft also asks whether its
        // chunk is loaded.
        return !isOutsideBuildHeight(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && worldBorder.isWithinBounds(pos);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunks that hold anything (a server saves these; the client's level draws their block entities). */
    public Iterable<LevelChunk> chunks() {
        return chunks.values();
    }

    /** Every chunk of this host is present. */
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean shouldTickBlocksAt(long chunkPos) {
        return true;
    }

    public boolean shouldTickBlocksAt(BlockPos pos) {
        return isLoaded(pos);
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).removeBlockEntity(pos);
        }
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        markAndNotifyBlock(pos, old, state, flags, recursionLeft);
        return true;
    }

    /** The updates that follow a changed state, in the order Minecraft runs them. */
    public void markAndNotifyBlock(BlockPos pos, BlockState old, BlockState now, int flags, int recursionLeft) {
        // Minecraft skips this on the client when UPDATE_INVISIBLE is set; no such check is made
        // here.
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, now, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            blockUpdated(pos, old.getBlock());
            if (!isClientSide && now.hasAnalogOutputSignal()) {
                updateNeighbourForOutputSignal(pos, now.getBlock());
            }
        }
        // Only the new state's neighbour shapes are updated; Minecraft also runs
        // updateIndirectNeighbourShapes for the old and new states.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int shapeFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            now.updateNeighbourShapes(this, pos, shapeFlags, recursionLeft - 1);
        }
    }

    @Override
    public void neighborShapeChanged(Direction direction, BlockState fromState, BlockPos pos, BlockPos fromPos, int flags, int recursionLeft) {
        BlockPos at = pos.immutable();
        BlockPos from = fromPos.immutable();
        addAndRun(level -> {
            level.runShapeUpdate(direction, fromState, at, from, flags, recursionLeft);
            return false;
        });
    }

    private void runShapeUpdate(Direction direction, BlockState fromState, BlockPos pos, BlockPos fromPos, int flags, int recursionLeft) {
        BlockState current = getBlockState(pos);
        BlockState updated = current.updateShape(direction, fromState, this, pos, fromPos);
        if (updated != current) {
            if (updated.isAir()) {
                if (!isClientSide) {
                    destroyBlock(pos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                }
            } else {
                setBlock(pos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    /**
     * This does nothing here, where Minecraft declares it abstract so that each kind of level
     * sends or redraws the change.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    // ---- neighbour updates: queued as Minecraft's server does, so an update started inside another one runs once
    // the current single neighbour update has returned (depth first, in order) ----

    /** One queued update; runNext does one step and says whether steps are left. */
    private interface NeighborUpdate {
        boolean runNext(Level level);
    }

    private static final Direction[] NEIGHBOUR_ORDER = {
        Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH
    };

    private final ArrayDeque<NeighborUpdate> updateStack = new ArrayDeque<>();
    private final List<NeighborUpdate> addedThisLayer = new ArrayList<>();
    private int updateCount;

    /**
     * There is no cap on chained updates here; Minecraft's collecting updater stops once the
     * server's max chained neighbour updates is passed.
     */
    private void addAndRun(NeighborUpdate update) {
        boolean running = updateCount > 0;
        updateCount++;
        if (running) {
            addedThisLayer.add(update);
            return;
        }
        updateStack.push(update);
        try {
            while (!updateStack.isEmpty() || !addedThisLayer.isEmpty()) {
                for (int i = addedThisLayer.size() - 1; i >= 0; i--) {
                    updateStack.push(addedThisLayer.get(i));
                }
                addedThisLayer.clear();
                NeighborUpdate top = updateStack.peek();
                while (addedThisLayer.isEmpty()) {
                    if (!top.runNext(this)) {
                        updateStack.pop();
                        break;
                    }
                }
            }
        } finally {
            updateStack.clear();
            addedThisLayer.clear();
            updateCount = 0;
        }
    }

    /** Tells the six neighbours of pos (in Minecraft's order, less skip) that pos changed. */
    private void queueNeighbours(BlockPos pos, Block block, @Nullable Direction skip) {
        BlockPos source = pos.immutable();
        int[] next = {NEIGHBOUR_ORDER[0] == skip ? 1 : 0};
        addAndRun(level -> {
            BlockPos target = source.relative(NEIGHBOUR_ORDER[next[0]++]);
            level.runNeighborChanged(level.getBlockState(target), target, block, source, false);
            if (next[0] < NEIGHBOUR_ORDER.length && NEIGHBOUR_ORDER[next[0]] == skip) {
                next[0]++;
            }
            return next[0] < NEIGHBOUR_ORDER.length;
        });
    }

    private void runNeighborChanged(BlockState state, BlockPos pos, Block block, BlockPos fromPos, boolean moved) {
        if (!isClientSide) {
            state.handleNeighborChanged(this, pos, block, fromPos, moved);
        }
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        BlockEvent.NeighborNotifyEvent event = NeoForge.EVENT_BUS.post(
                new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos), EnumSet.allOf(Direction.class), false));
        if (!event.isCanceled()) {
            queueNeighbours(pos, block, null);
        }
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        EnumSet<Direction> sides = EnumSet.allOf(Direction.class);
        sides.remove(skip);
        BlockEvent.NeighborNotifyEvent event = NeoForge.EVENT_BUS.post(
                new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos), sides, false));
        if (!event.isCanceled()) {
            queueNeighbours(pos, block, skip);
        }
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        BlockPos at = pos.immutable();
        BlockPos from = fromPos.immutable();
        addAndRun(level -> {
            level.runNeighborChanged(level.getBlockState(at), at, block, from, false);
            return false;
        });
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block block, BlockPos fromPos, boolean moved) {
        BlockPos at = pos.immutable();
        BlockPos from = fromPos.immutable();
        addAndRun(level -> {
            level.runNeighborChanged(state, at, block, from, moved);
            return false;
        });
    }

    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(d);
            BlockState there = getBlockState(next);
            if (there.is(Blocks.COMPARATOR)) {
                neighborChanged(there, next, block, pos, false);
            } else if (there.isRedstoneConductor(this, next)) {
                BlockPos further = next.relative(d);
                BlockState beyond = getBlockState(further);
                if (beyond.is(Blocks.COMPARATOR)) {
                    neighborChanged(beyond, further, block, pos, false);
                }
            }
        }
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean moved) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (moved ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        levelEvent(null, 2001, pos, Block.getId(state));
        if (drop) {
            Block.dropResources(state, this, pos, state.hasBlockEntity() ? getBlockEntity(pos) : null);
        }
        // Air is set even where the block held a fluid; Minecraft sets the fluid's own block, so a
        // waterlogged block leaves its water.
        boolean done = setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
        if (done) {
            gameEvent(breaker, GameEvent.BLOCK_DESTROY, pos);
        }
        return done;
    }

    /**
     * Light of a layer at pos. No light engine runs here: sky light is full, block light is the brightest emission of
     * the block at pos or (one less) of a neighbour.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return 15;
        }
        int light = getBlockState(pos).getLightEmission();
        for (Direction d : SignalGetter.DIRECTIONS) {
            light = Math.max(light, getBlockState(pos.relative(d)).getLightEmission() - 1);
        }
        return light;
    }

    // A block event (a piston's push or pull): run at once on the block standing there.
    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // Minecraft's server level queues block events and runs them later in its tick.
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    // ---- signals (vanilla SignalGetter rules, as Level's own methods) ----

    @Override
    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    @Override
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : SignalGetter.DIRECTIONS) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) {
                return best;
            }
        }
        return best;
    }

    @Override
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        // NeoForge asks the block (default: whether it is a redstone conductor).
        return state.shouldCheckWeakPower(this, pos, direction) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    @Override
    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    @Override
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : SignalGetter.DIRECTIONS) {
            if (hasSignal(pos.relative(d), d)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : SignalGetter.DIRECTIONS) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) {
                return best;
            }
        }
        return best;
    }

    // ---- scheduled ticks ----

    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduleTick(pos, block, delay, TickPriority.NORMAL);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        blockTicks.schedule(pos.immutable(), block, getGameTime() + delay, priority);
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    public boolean isThundering() {
        return levelData.isThundering();
    }

    // ---- entities ----

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        // Every entity is scanned, over a copy of the list; Minecraft searches only the entity
        // sections that the box touches.
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        // The entity is added without the EntityJoinLevelEvent that NeoForge's server level posts
        // first.
        entities.add(entity);
        return true;
    }

    /** Forgets an entity whose removal flag was set. */
    public void entityRemoved(Entity entity) {
        entities.remove(entity);
    }

    public abstract List<? extends Player> players();

    // ---- effects (nothing seen or heard here) ----

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, Holder.direct(sound), source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume, pitch));
    }

    public void playSeededSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch, long seed) {
        playSound(player, x, y, z, sound, source, volume, pitch);
    }

    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- world services ----

    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        if (server != null) {
            return server.registryAccess();
        }
        // With no server, the built-in registries are used, cached in a field shared by all
        // levels; data-pack registries such as biomes and enchantments are absent from them.
        if (builtInAccess == null) {
            builtInAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        }
        return builtInAccess;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    public abstract RecipeManager getRecipeManager();

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /** A plain ray walk through whole-cube cells; the first non-air cell is the hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        }
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? (x + 1 - from.x) : (from.x - x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? (y + 1 - from.y) : (from.y - y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? (z + 1 - from.z) : (from.z - z));
        double t = 0.0;
        Direction face = Direction.getNearest(-delta.x, -delta.y, -delta.z);
        while (t <= 1.0) {
            BlockPos cell = new BlockPos(x, y, z);
            // The context's block and fluid modes are not read: any non-air state stops the ray,
            // water and blocks without collision included, where Minecraft tests each block's
            // shape for the mode.
            if (!getBlockState(cell).isAir()) {
                // The hit point is where the ray enters the cell, or the ray's start when the
                // start cell is not air; Minecraft puts it on the block's shape.
                return new BlockHitResult(from.add(delta.scale(t)), face, cell, false);
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                t = tMaxX;
                tMaxX += tDeltaX;
                x += stepX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY < tMaxZ) {
                t = tMaxY;
                tMaxY += tDeltaY;
                y += stepY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                tMaxZ += tDeltaZ;
                z += stepZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
    }

    /** Runs the ticker of every block entity whose block has one. */
    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        // Block entities are gathered from every chunk, and their tickers are looked up on each
        // call; Minecraft binds a ticker when a block entity is set and keeps the ticking list.
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity be : all) {
            if (!be.isRemoved()) {
                tickBlockEntity(be);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
            net.minecraft.world.level.block.entity.BlockEntityTicker ticker = entityBlock.getTicker(this, state, be.getType());
            if (ticker != null) {
                ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    @Override
    public void close() {
    }
}
