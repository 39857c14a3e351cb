package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5253;
import net.minecraft.class_5819;
import net.minecraft.class_777;

import org.jetbrains.annotations.Nullable;

/**
 * Renders a baked model through an already-open vertex consumer, writing each vertex with the
 * consumer's own per-vertex calls.
 */
@Environment(EnvType.CLIENT)
final class BakedModelRenderer {
    /** Fixed seed handed to the model's quad lookup for each direction, so geometry is reproducible. */
    private static final long SEED = 42L;

    /** Vanilla block-vertex layout, in 32-bit words. */
    private static final int VERTEX_STRIDE = 8;
    /**
     * Word indices inside one vertex's VERTEX_STRIDE-word span; vertex 2's U is data[2 * 8 + 4] =
     * data[20]. Words 6 and 7 are never read here.
     */
    private static final int OFFSET_X = 0;
    private static final int OFFSET_Y = 1;
    private static final int OFFSET_Z = 2;
    private static final int OFFSET_COLOUR = 3;
    private static final int OFFSET_U = 4;
    private static final int OFFSET_V = 5;

    /** Models already probed by {@link #drawAndNote}, so the diagnostic fires once per model. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private BakedModelRenderer() {
    }

    /** How many quads a model offered, and how many vertices they turned into. */
    record Stats(int quads, int vertices) {
    }

    /**
     * Draws {@code model} through {@code consumer}, multiplying {@code red}/{@code green}/{@code blue}
     * into every tinted quad's colour.
     *
     * @return what the model contributed for {@code state}
     */
    static Stats draw(
            class_4587.class_4665 pose,
            class_4588 consumer,
            @Nullable class_2680 state,
            class_1087 model,
            float red,
            float green,
            float blue,
            int packedLight,
            int packedOverlay
    ) {
        class_5819 random = class_5819.method_43047();
        int quads = 0;
        int vertices = 0;
        for (class_2350 direction : class_2350.values()) {
            // Reseeding before every lookup gives each direction the same starting random state,
            // so its quads don't depend on how much earlier lookups consumed.
            random.method_43052(SEED);
            List<class_777> fetched = model.method_4707(state, direction, random);
            // Counts every entry returned, including null entries that drawQuads skips, so quads
            // can be non-zero while vertices is zero.
            quads += sizeOf(fetched);
            vertices += drawQuads(pose, consumer, fetched, red, green, blue, packedLight, packedOverlay);
        }
        random.method_43052(SEED);
        // The null-direction lookup runs after the six directional ones and is reseeded the same
        // way.
        List<class_777> fetched = model.method_4707(state, null, random);
        quads += sizeOf(fetched);
        vertices += drawQuads(pose, consumer, fetched, red, green, blue, packedLight, packedOverlay);
        return new Stats(quads, vertices);
    }

    /**
     * Same as {@link #draw}, plus a one-shot diagnostic the first time each distinct model is drawn. It
     * tells "this model path draws nothing" apart from a render-state problem.
     */
    static void drawAndNote(
            class_4587.class_4665 pose,
            class_4588 consumer,
            @Nullable class_2680 state,
            class_1087 model,
            float red,
            float green,
            float blue,
            int packedLight,
            int packedOverlay
    ) {
        Stats stats = draw(pose, consumer, state, model, red, green, blue, packedLight, packedOverlay);
        String name = state == null
                ? "(no state)"
                : String.valueOf(state.method_26204()) + state.method_11656();
        // Drawing above happens on every call; only the logging is gated. The key is the state's
        // text, not the model object, so every stateless draw shares the single "(no state)"
        // report.
        if (!REPORTED.add(name)) {
            return;
        }
        // Zero vertices also covers lists whose entries were all null.
        if (stats.vertices() == 0) {
            RCConfig.LOGGER.warn(
                    "[redstonecircuit] inner component model {} gave no quads, so nothing was drawn for it; "
                            + "this is the 'model path draws nothing' failure and not a render-state one",
                    name
            );
            return;
        }
        RCConfig.LOGGER.info(
                "[redstonecircuit] inner component model {}: quads={}, vertices={}",
                name,
                stats.quads(),
                stats.vertices()
        );
    }

    /** Writes every vertex of {@code quads}, returning how many that was. */
    private static int drawQuads(
            class_4587.class_4665 pose,
            class_4588 consumer,
            @Nullable List<class_777> quads,
            float red,
            float green,
            float blue,
            int packedLight,
            int packedOverlay
    ) {
        if (quads == null || quads.isEmpty()) {
            return 0;
        }
        float tintRed = class_3532.method_15363(red, 0.0f, 1.0f);
        float tintGreen = class_3532.method_15363(green, 0.0f, 1.0f);
        float tintBlue = class_3532.method_15363(blue, 0.0f, 1.0f);
        int written = 0;
        for (class_777 quad : quads) {
            if (quad == null) {
                continue;
            }
            boolean tinted = quad.method_3360();
            for (Vertex vertex : verticesOf(quad)) {
                // Channels are 0-255 values from verticesOf, and the int casts truncate: 200 * 0.5
                // gives 100, and 255 * 0.999 gives 254. Untinted quads keep their baked colour and
                // alpha is never tinted.
                int colour = class_5253.class_5254.method_27764(
                        (int) vertex.alpha,
                        (int) (tinted ? vertex.red * tintRed : vertex.red),
                        (int) (tinted ? vertex.green * tintGreen : vertex.green),
                        (int) (tinted ? vertex.blue * tintBlue : vertex.blue)
                );
                consumer.method_56824(pose, vertex.x, vertex.y, vertex.z)
                        .method_39415(colour)
                        .method_22913(vertex.u, vertex.v)
                        .method_22922(packedOverlay)
                        .method_22921(packedLight & 0xFFFF, packedLight >>> 16)
                        .method_60831(pose, vertex.normalX, vertex.normalY, vertex.normalZ);
                written++;
            }
        }
        return written;
    }

    private static int sizeOf(@Nullable List<class_777> quads) {
        return quads == null ? 0 : quads.size();
    }

    /** Decodes {@code quad}'s packed vertex data into the shared {@link #SCRATCH} buffer. */
    private static Vertex[] verticesOf(class_777 quad) {
        int[] data = quad.method_3357();
        // Any words past a whole multiple of VERTEX_STRIDE are ignored; 32 words give 4 vertices.
        int count = data.length / VERTEX_STRIDE;
        if (SCRATCH.length < count) {
            // Grows to fit the largest quad seen, never below 4, and never shrinks.
            SCRATCH = newScratch(Math.max(count, 4));
        }
        // NORMAL is shared and overwritten by the next normalOf call, so it is copied into each
        // vertex below before that can happen.
        float[] normal = normalOf(quad);
        for (int index = 0; index < count; index++) {
            Vertex vertex = SCRATCH[index];
            int base = index * VERTEX_STRIDE;
            vertex.x = Float.intBitsToFloat(data[base + OFFSET_X]);
            vertex.y = Float.intBitsToFloat(data[base + OFFSET_Y]);
            vertex.z = Float.intBitsToFloat(data[base + OFFSET_Z]);
            int colour = data[base + OFFSET_COLOUR];
            // Byte 0 is red and byte 3 alpha: 0xFF8040C0 gives red 192, green 64, blue 128, alpha
            // 255.
            vertex.red = colour & 0xFF;
            vertex.green = (colour >>> 8) & 0xFF;
            vertex.blue = (colour >>> 16) & 0xFF;
            vertex.alpha = (colour >>> 24) & 0xFF;
            vertex.u = Float.intBitsToFloat(data[base + OFFSET_U]);
            vertex.v = Float.intBitsToFloat(data[base + OFFSET_V]);
            // Every vertex of the quad gets the same normal.
            vertex.normalX = normal[0];
            vertex.normalY = normal[1];
            vertex.normalZ = normal[2];
        }
        return SCRATCH;
    }

    /**
     * Shading normal for {@code quad}: the axis normal of its face when the quad names one, otherwise
     * the normal of its first triangle.
     */
    private static float[] normalOf(class_777 quad) {
        // Only a quad with no face direction pays for the cross product.
        class_2350 direction = quad.method_3358();
        if (direction != null) {
            NORMAL[0] = direction.method_10148();
            NORMAL[1] = direction.method_10164();
            NORMAL[2] = direction.method_10165();
            return NORMAL;
        }
        return geometricNormal(quad.method_3357());
    }

    /** Normal of the first triangle of {@code quad}, or +Y when the quad is degenerate. */
    private static float[] geometricNormal(int[] data) {
        int count = data.length / VERTEX_STRIDE;
        if (count >= 3) {
            float ax = Float.intBitsToFloat(data[OFFSET_X]);
            float ay = Float.intBitsToFloat(data[OFFSET_Y]);
            float az = Float.intBitsToFloat(data[OFFSET_Z]);
            int second = VERTEX_STRIDE;
            int third = 2 * VERTEX_STRIDE;
            float ux = Float.intBitsToFloat(data[second + OFFSET_X]) - ax;
            float uy = Float.intBitsToFloat(data[second + OFFSET_Y]) - ay;
            float uz = Float.intBitsToFloat(data[second + OFFSET_Z]) - az;
            float vx = Float.intBitsToFloat(data[third + OFFSET_X]) - ax;
            float vy = Float.intBitsToFloat(data[third + OFFSET_Y]) - ay;
            float vz = Float.intBitsToFloat(data[third + OFFSET_Z]) - az;
            // Cross product (v1 - v0) x (v2 - v0), so the sign follows the winding. With v0 =
            // (0,0,0), v1 = (1,0,0), v2 = (0,0,1) it is (0, -1, 0).
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-zero length means the first three points coincide or lie on a line; dividing
            // by it would blow up, so +Y is used instead.
            if (length > 1.0e-4f) {
                NORMAL[0] = nx / length;
                NORMAL[1] = ny / length;
                NORMAL[2] = nz / length;
                return NORMAL;
            }
        }
        NORMAL[0] = 0.0f;
        NORMAL[1] = 1.0f;
        NORMAL[2] = 0.0f;
        return NORMAL;
    }

    /**
     * Shared by every call: the array verticesOf returns is overwritten by the next quad.
     */
    private static Vertex[] SCRATCH = newScratch(4);
    private static final float[] NORMAL = new float[3];

    private static Vertex[] newScratch(int size) {
        Vertex[] scratch = new Vertex[size];
        for (int i = 0; i < size; i++) {
            scratch[i] = new Vertex();
        }
        return scratch;
    }

    /** A decoded block vertex; the normal is written per quad, so it is uniform within a quad's span. */
    private static final class Vertex {
        float x;
        float y;
        float z;
        float red;
        float green;
        float blue;
        float alpha;
        float u;
        float v;
        float normalX;
        float normalY;
        float normalZ;
    }
}
