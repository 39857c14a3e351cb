// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper (plain replacement: only what redstonecircuit calls).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A test's view of the world: positions relative to an origin in a ServerLevel, assertions that throw
 * GameTestAssertException, and delayed work run by {@link #tick()} (call it once per server tick).
 */
public class GameTestHelper {
    private record Delayed(long due, Runnable action) {
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> conditions = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean done;
    @Nullable
    private Throwable error;
    @Nullable
    private GameTestAssertException lastWait;

    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin.immutable();
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public long getTick() {
        return tick;
    }

    // ---- positions and blocks ----

    public BlockPos absolutePos(BlockPos relative) {
        // Only adds the origin; the game's helper also rotates the relative position by the test
        // structure's rotation, so results differ for rotated tests.
        return origin.offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(origin);
    }

    public Vec3 absoluteVec(Vec3 relative) {
        // Likewise applies no rotation, unlike the game's helper.
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public void setBlock(int x, int y, int z, BlockState state) {
        setBlock(new BlockPos(x, y, z), state);
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    // ---- entities ----

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos pos) {
        return spawn(type, Vec3.atBottomCenterOf(pos));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 pos) {
        E entity = type.create(level);
        if (entity == null) {
            throw new NullPointerException("Failed to create entity " + type);
        }
        Vec3 at = absoluteVec(pos);
        // The game's helper also marks a spawned mob as persistence-required before placing it;
        // this stub does not.
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    /** A player that is in no level's player list; creative and spectator follow the given mode. */
    public Player makeMockPlayer(GameType gameType) {
        // The gameType argument is ignored because the anonymous subclass overrides nothing,
        // whereas the game's mock player answers isCreative and isSpectator from that mode.
        return new Player(level, BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
        };
    }

    // ---- assertions ----

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!actual.equals(expected)) {
            throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        if (!state.is(block)) {
            throw new GameTestAssertException("Expected " + block + " at " + absolutePos(pos).toShortString() + ", got " + state);
        }
    }

    public void assertEntityPresent(EntityType<?> type, BlockPos pos, double expansion) {
        if (entitiesOf(type, new AABB(absolutePos(pos)).inflate(expansion)).isEmpty()) {
            throw new GameTestAssertException("Expected " + type.toShortString() + " near " + absolutePos(pos).toShortString());
        }
    }

    public void assertEntityNotPresent(EntityType<?> type, int x, int y, int z) {
        assertEntityNotPresent(type, new BlockPos(x, y, z));
    }

    public void assertEntityNotPresent(EntityType<?> type, BlockPos pos) {
        if (!entitiesOf(type, new AABB(absolutePos(pos))).isEmpty()) {
            throw new GameTestAssertException("Did not expect " + type.toShortString() + " at " + absolutePos(pos).toShortString());
        }
    }

    public void assertItemEntityPresent(Item item, BlockPos pos, double expansion) {
        if (itemEntities(item, pos, expansion).isEmpty()) {
            throw new GameTestAssertException("Expected " + item + " item near " + absolutePos(pos).toShortString());
        }
    }

    public void assertItemEntityNotPresent(Item item, BlockPos pos, double expansion) {
        if (!itemEntities(item, pos, expansion).isEmpty()) {
            throw new GameTestAssertException("Did not expect " + item + " item near " + absolutePos(pos).toShortString());
        }
    }

    private List<Entity> entitiesOf(EntityType<?> type, AABB box) {
        return level.getEntities((Entity) null, box, e -> e.getType() == type && e.isAlive());
    }

    private List<ItemEntity> itemEntities(Item item, BlockPos pos, double expansion) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(absolutePos(pos)).inflate(expansion),
                e -> e.isAlive() && e.getItem().getItem() == item);
    }

    // ---- timing and the outcome ----

    public void runAfterDelay(long ticks, Runnable action) {
        delayed.add(new Delayed(tick + ticks, action));
    }

    /** Succeeds on the first tick the condition runs without a failed assertion. */
    public void succeedWhen(Runnable condition) {
        conditions.add(condition);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    public void succeed() {
        if (error == null) {
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    void noteWaiting(GameTestAssertException notYet) {
        lastWait = notYet;
    }

    /** Fails the test with this error (an assertion or anything thrown by the test's code). */
    public void failWith(Throwable thrown) {
        if (!done) {
            error = thrown;
            done = true;
        }
    }

    /** Advances the test one tick: due delayed actions, success conditions, sequences, then the timeout. */
    public void tick() {
        // The game's helper has no tick method; there the test's run state advances delays,
        // sequences and the timeout each server tick.
        if (done) {
            return;
        }
        tick++;
        try {
            for (Delayed d : List.copyOf(delayed)) {
                if (d.due <= tick && !done) {
                    delayed.remove(d);
                    d.action.run();
                }
            }
            for (Runnable condition : List.copyOf(conditions)) {
                if (done) {
                    break;
                }
                try {
                    condition.run();
                    succeed();
                } catch (GameTestAssertException notYet) {
                    lastWait = notYet;
                }
            }
            for (GameTestSequence sequence : List.copyOf(sequences)) {
                sequence.tick(tick);
            }
        } catch (Throwable thrown) {
            failWith(thrown);
        }
        if (!done && tick >= timeoutTicks) {
            failWith(lastWait != null ? lastWait : new GameTestAssertException("Timed out after " + timeoutTicks + " ticks"));
        }
    }
}
