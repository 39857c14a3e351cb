// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.level;

/** The settings a client reports; only the language and view distance are kept. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
