// Stand-in for Minecraft's net.minecraft.client.resources.model.SimpleBakedModel (plain replacement: fixed quads).
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

/** A model whose quads do not depend on the state: culled quads by side, plus unculled ones. */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces;
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final ChunkRenderTypeSet renderTypes;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            RenderType renderType) {
        this.unculledFaces = List.copyOf(unculledFaces);
        this.culledFaces = new EnumMap<>(culledFaces);
        this.renderTypes = ChunkRenderTypeSet.of(renderType);
    }

    /** A unit cube with one quad per side, each taking tint 0 (the block colour, white when none is registered). */
    public static SimpleBakedModel cube(RenderType renderType) {
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            faces.put(side, List.of(face(side)));
        }
        return new SimpleBakedModel(List.of(), faces, renderType);
    }

    private static BakedQuad face(Direction side) {
        // The corners of the face, counter-clockwise seen from outside.
        float[][] corners = switch (side) {
            case DOWN -> new float[][] {{0, 0, 1}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}};
            case UP -> new float[][] {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case NORTH -> new float[][] {{1, 1, 0}, {1, 0, 0}, {0, 0, 0}, {0, 1, 0}};
            case SOUTH -> new float[][] {{0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}};
            case WEST -> new float[][] {{0, 1, 0}, {0, 0, 0}, {0, 0, 1}, {0, 1, 1}};
            case EAST -> new float[][] {{1, 1, 1}, {1, 0, 1}, {1, 0, 0}, {1, 1, 0}};
        };
        float[][] uvs = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        int[] vertices = new int[4 * BakedQuad.VERTEX_INTS];
        // Each vertex gets only its position, colour and UV; its other ints (light and normal in
        // the game's block layout) stay zero, and the UVs span 0 to 1 rather than a sprite's area
        // of the block atlas, as game-baked quads use.
        for (int i = 0; i < 4; i++) {
            int base = i * BakedQuad.VERTEX_INTS;
            vertices[base] = Float.floatToRawIntBits(corners[i][0]);
            vertices[base + 1] = Float.floatToRawIntBits(corners[i][1]);
            vertices[base + 2] = Float.floatToRawIntBits(corners[i][2]);
            vertices[base + 3] = 0xFFFFFFFF;
            vertices[base + 4] = Float.floatToRawIntBits(uvs[i][0]);
            vertices[base + 5] = Float.floatToRawIntBits(uvs[i][1]);
        }
        return new BakedQuad(vertices, 0, side, true);
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return renderTypes;
    }
}
