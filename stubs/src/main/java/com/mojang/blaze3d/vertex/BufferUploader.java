// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader (plain replacement: nothing is drawn; the vertices
// handed to it are counted).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static long drawnVertices;

    private BufferUploader() {
    }

    /**
     * Hands the mesh to the GPU; here there is none, so its vertices are only counted and the mesh is released, as
     * the upload does.
     */
    public static void drawWithShader(MeshData mesh) {
        drawnVertices += mesh.drawState().vertexCount();
        mesh.close();
    }

    /** The vertices of every mesh drawn so far. */
    public static long drawnVertices() {
        return drawnVertices;
    }
}
