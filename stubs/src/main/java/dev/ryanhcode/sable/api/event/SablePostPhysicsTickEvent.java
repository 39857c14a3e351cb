// Stand-in for Sable's dev.ryanhcode.sable.api.event.SablePostPhysicsTickEvent (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable.api.event;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

/** Listener told after each physics step of a level. */
@FunctionalInterface
public interface SablePostPhysicsTickEvent {
    void onPostPhysicsTick(SubLevelPhysicsSystem system, double timeStep);
}
