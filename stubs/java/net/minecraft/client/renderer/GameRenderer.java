// Stand-in for Minecraft's GameRenderer: only holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Camera mainCamera) { this.mainCamera = mainCamera; }

    public Camera mainCamera() { return mainCamera; }
}
