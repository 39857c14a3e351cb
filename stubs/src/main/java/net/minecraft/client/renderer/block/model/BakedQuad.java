// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

/**
 * Four vertices of a model face. Each vertex is {@link #VERTEX_INTS} ints: x, y, z (float bits), colour (ABGR),
 * u, v (float bits), light, normal.
 */
public class BakedQuad {
    public static final int VERTEX_INTS = 8;

    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }
}
