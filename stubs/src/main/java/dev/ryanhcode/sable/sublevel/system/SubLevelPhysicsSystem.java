// Stand-in for Sable's dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem (plain replacement: no physics, only the step and its event).
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.platform.SableEventPlatform;

import net.minecraft.server.level.ServerLevel;

/** One level's physics step. Bodies do not move by themselves here; the step only tells its listeners. */
public class SubLevelPhysicsSystem {
    private final ServerLevel level;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void tick(double timeStep) {
        SableEventPlatform.INSTANCE.firePostPhysicsTick(this, timeStep);
    }
}
