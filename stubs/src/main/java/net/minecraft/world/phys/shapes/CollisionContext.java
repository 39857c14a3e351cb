// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() { return Empty.INSTANCE; }

    enum Empty implements CollisionContext { INSTANCE }
}
