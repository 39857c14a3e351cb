// Stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader (plain replacement: nothing is drawn).
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {
    }

    /** Hands the mesh to the GPU; here there is none, so the mesh is only released, as the upload does. */
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
