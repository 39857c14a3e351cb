// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException (plain replacement: only what redstonecircuit calls).
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
