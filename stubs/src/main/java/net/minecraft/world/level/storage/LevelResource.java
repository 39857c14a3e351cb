// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.storage;

/** A named file or folder inside the world folder. */
public class LevelResource {
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
