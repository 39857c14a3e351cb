// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
    public boolean mayBuild = true;
}
