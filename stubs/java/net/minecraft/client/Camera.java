// Stand-in for Minecraft's Camera: a first-person camera at the local player's eyes.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Minecraft minecraft;

    Camera(Minecraft minecraft) { this.minecraft = minecraft; }

    // The local player's eye position; the origin when no player is in the world.
    public Vec3 position() {
        // Ignores third-person view, which Minecraft's camera offsets.
        return minecraft.player != null ? minecraft.player.getEyePosition() : new Vec3(0, 0, 0);
    }
}
