// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    /** Block light in the low half, sky light in the high half, each times 16. */
    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
