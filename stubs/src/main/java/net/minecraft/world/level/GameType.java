// Stand-in for Minecraft's net.minecraft.world.level.GameType (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level;

/**
 * This enum lacks the lookups, codec and ability updates of Minecraft's enum.
 */
public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
