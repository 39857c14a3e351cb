// Stand-in for Sable's dev.ryanhcode.sable.api.sublevel.SubLevelContainer (plain replacement: one container per level, holding its sub-levels).
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The sub-levels of one level. A container is made the first time a level's container is asked for; that fires
 * Sable's container-ready event. Server containers tick after each level tick (observers, then the physics step).
 */
public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean tickHooked;

    protected final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    @Nullable
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel server) {
            return getContainer(server);
        }
        if (level instanceof ClientLevel client) {
            return getContainer(client);
        }
        return null;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) containerFor(level, () -> new ServerSubLevelContainer(level));
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return (ClientSubLevelContainer) containerFor(level, () -> new ClientSubLevelContainer(level));
    }

    private static SubLevelContainer containerFor(Level level, java.util.function.Supplier<SubLevelContainer> maker) {
        SubLevelContainer container;
        synchronized (CONTAINERS) {
            container = CONTAINERS.get(level);
            if (container != null) {
                return container;
            }
            container = maker.get();
            CONTAINERS.put(level, container);
            if (level instanceof ServerLevel && !tickHooked) {
                tickHooked = true;
                NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, SubLevelContainer::afterLevelTick);
            }
        }
        SableEventPlatform.INSTANCE.fireSubLevelContainerReady(level, container);
        return container;
    }

    private static void afterLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level
                && CONTAINERS.get(level) instanceof ServerSubLevelContainer container) {
            container.tick();
        }
    }

    public Level getLevel() {
        return level;
    }

    /** A snapshot of the live sub-levels, in the order they were added. */
    public List<SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    @Nullable
    public SubLevel getSubLevel(UUID uuid) {
        return uuid == null ? null : subLevels.get(uuid);
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected List<SubLevelObserver> observers() {
        return observers;
    }

    /** Files a sub-level and tells every observer. */
    protected void add(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    /**
     * Tells every observer a sub-level is going (while it still answers its pose), then marks it removed and drops it.
     */
    protected void remove(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.get(subLevel.getUniqueId()) != subLevel) {
            return;
        }
        for (SubLevelObserver observer : observers) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
        subLevel.markRemoved();
        subLevels.remove(subLevel.getUniqueId());
    }
}
