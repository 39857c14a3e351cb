// Stand-in for Sable's dev.ryanhcode.sable.platform.SableEventPlatform (plain replacement: records listeners so the host can fire them).
package dev.ryanhcode.sable.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.ryanhcode.sable.api.event.SablePostPhysicsTickEvent;
import dev.ryanhcode.sable.api.event.SableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.world.level.Level;

public class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<SableSubLevelContainerReadyEvent> containerReady = new CopyOnWriteArrayList<>();
    private final List<SablePostPhysicsTickEvent> postPhysicsTick = new CopyOnWriteArrayList<>();

    public void onSubLevelContainerReady(SableSubLevelContainerReadyEvent listener) {
        containerReady.add(listener);
    }

    public void onPostPhysicsTick(SablePostPhysicsTickEvent listener) {
        postPhysicsTick.add(listener);
    }

    public void fireSubLevelContainerReady(Level level, SubLevelContainer container) {
        for (SableSubLevelContainerReadyEvent listener : containerReady) {
            listener.onSubLevelContainerReady(level, container);
        }
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (SablePostPhysicsTickEvent listener : postPhysicsTick) {
            listener.onPostPhysicsTick(system, timeStep);
        }
    }
}
