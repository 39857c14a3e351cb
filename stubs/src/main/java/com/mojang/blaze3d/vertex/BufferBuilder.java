// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder (plain replacement: only what redstonecircuit calls).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

/** Writes vertices in a vertex format into a {@link ByteBufferBuilder}; elements the format lacks are skipped. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final int vertexSize;
    private final int colorOffset;
    private final int uv0Offset;
    private final int uv1Offset;
    private final int uv2Offset;
    private final int normalOffset;
    private int vertices;
    private int vertexStart = -1;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
        this.colorOffset = format.getOffset(VertexFormatElement.COLOR);
        this.uv0Offset = format.getOffset(VertexFormatElement.UV0);
        this.uv1Offset = format.getOffset(VertexFormatElement.UV1);
        this.uv2Offset = format.getOffset(VertexFormatElement.UV2);
        this.normalOffset = format.getOffset(VertexFormatElement.NORMAL);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        // This stub zeroes every byte of a new vertex, and it never checks that all elements of
        // the format were set, so a missing element stays zero. Mojang's builder throws on the
        // next vertex or on build when an element the format needs was not filled.
        vertexStart = buffer.reserveOffset(vertexSize);
        ByteBuffer bytes = buffer.buffer();
        for (int i = 0; i < vertexSize; i++) {
            bytes.put(vertexStart + i, (byte) 0);
        }
        bytes.putFloat(vertexStart, x);
        bytes.putFloat(vertexStart + 4, y);
        bytes.putFloat(vertexStart + 8, z);
        vertices++;
        return this;
    }

    private int element(int offset) {
        if (vertexStart < 0) {
            throw new IllegalStateException("Not building!");
        }
        return offset < 0 ? -1 : vertexStart + offset;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = element(colorOffset);
        if (at >= 0) {
            ByteBuffer bytes = buffer.buffer();
            bytes.put(at, (byte) red);
            bytes.put(at + 1, (byte) green);
            bytes.put(at + 2, (byte) blue);
            bytes.put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = element(uv0Offset);
        if (at >= 0) {
            buffer.buffer().putFloat(at, u);
            buffer.buffer().putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return putShorts(element(uv1Offset), u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return putShorts(element(uv2Offset), u, v);
    }

    private VertexConsumer putShorts(int at, int u, int v) {
        if (at >= 0) {
            buffer.buffer().putShort(at, (short) u);
            buffer.buffer().putShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = element(normalOffset);
        if (at >= 0) {
            ByteBuffer bytes = buffer.buffer();
            // This stub does not clamp values outside -1..1. Mojang's builder clamps each
            // component to that range before scaling by 127.
            bytes.put(at, (byte) (int) (x * 127.0F));
            bytes.put(at + 1, (byte) (int) (y * 127.0F));
            bytes.put(at + 2, (byte) (int) (z * 127.0F));
        }
        return this;
    }

    /** The vertices written so far as a mesh, or null when there are none; the builder is done after this. */
    @Nullable
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        vertexStart = -1;
        if (vertices == 0) {
            return null;
        }
        ByteBufferBuilder.Result result = buffer.build();
        return result == null ? null
                : new MeshData(result, new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode));
    }
}
