// Stand-in for Minecraft's net.minecraft.client.Camera (plain replacement: only what redstonecircuit calls).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Where the view is rendered from. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    /** Moves the camera (the game does this each frame from the viewing entity). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
