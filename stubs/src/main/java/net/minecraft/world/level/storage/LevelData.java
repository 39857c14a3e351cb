// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.storage;

public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isRaining();

    boolean isThundering();

    void setRaining(boolean raining);
}
