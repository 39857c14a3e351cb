// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem (plain replacement: only what redstonecircuit calls).
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;

/** The render state the mod touches: the model-view stack. There is no GPU behind it. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Would upload the top of the stack to the shaders; there are none here. */
    public static void applyModelViewMatrix() {
    }
}
