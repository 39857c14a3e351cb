// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer (plain replacement: only what redstonecircuit calls).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Takes vertices one at a time: a position first, then the other elements of that vertex. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(normal.x(), normal.y(), normal.z());
    }

    /** A whole vertex in one call. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
            float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(normalX, normalY, normalZ);
    }

    /** The quad's four vertices, moved by the pose, their colour multiplied by the given one. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
            int packedLight, int packedOverlay) {
        int[] vertices = quad.getVertices();
        Vector3f face = new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                quad.getDirection().getStepZ());
        Vector3f normal = pose.normal().transform(face, new Vector3f());
        Matrix4f matrix = pose.pose();
        for (int i = 0; i < vertices.length / BakedQuad.VERTEX_INTS; i++) {
            int base = i * BakedQuad.VERTEX_INTS;
            Vector4f at = matrix.transform(new Vector4f(Float.intBitsToFloat(vertices[base]),
                    Float.intBitsToFloat(vertices[base + 1]), Float.intBitsToFloat(vertices[base + 2]), 1.0F));
            int own = vertices[base + 3];
            // Each channel is multiplied by the colour stored in the quad's vertex, with its low
            // byte read as red. Minecraft's putBulkData with these arguments does not read the
            // stored colour and uses only the given red, green, blue and alpha.
            int color = (int) (alpha * 255.0F) << 24
                    | (int) ((own & 0xFF) * red) << 16
                    | (int) ((own >> 8 & 0xFF) * green) << 8
                    | (int) ((own >> 16 & 0xFF) * blue);
            addVertex(at.x(), at.y(), at.z(), color, Float.intBitsToFloat(vertices[base + 4]),
                    Float.intBitsToFloat(vertices[base + 5]), packedOverlay, packedLight, normal.x(), normal.y(),
                    normal.z());
        }
    }
}
