// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat (plain replacement: only what redstonecircuit calls).
package com.mojang.blaze3d.vertex;

import java.util.List;

/** An ordered list of vertex elements; each element sits at a fixed offset in the vertex. */
public class VertexFormat {
    private final String name;
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(String name, List<VertexFormatElement> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
        this.offsets = new int[this.elements.size()];
        int offset = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = offset;
            offset += this.elements.get(i).byteSize();
        }
        this.vertexSize = offset;
    }

    /** Byte offset of the element inside a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES(2, 2, 2),
        LINE_STRIP(2, 2, 1),
        DEBUG_LINES(2, 2, 2),
        DEBUG_LINE_STRIP(2, 2, 1),
        TRIANGLES(3, 3, 3),
        TRIANGLE_STRIP(3, 3, 1),
        TRIANGLE_FAN(3, 3, 1),
        QUADS(4, 4, 4);

        public final int primitiveLength;
        public final int primitiveStride;
        private final int verticesPerPrimitive;

        Mode(int primitiveLength, int verticesPerPrimitive, int primitiveStride) {
            this.primitiveLength = primitiveLength;
            this.verticesPerPrimitive = verticesPerPrimitive;
            this.primitiveStride = primitiveStride;
        }

        /** Indices drawn for that many vertices (quads are drawn as two triangles). */
        public int indexCount(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }
}
