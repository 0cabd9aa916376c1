/*
 * Registers one frame callback that reads SelectionManager's two corners whenever the world's draw
 * calls are collected, turns them into a camera-relative box and submits its twelve edges as line
 * geometry. Nothing is cached between frames, so a moved corner shows on the next frame and a
 * cleared one hides the box at once.
 */
package dev.lantaria.autobuild.client.export;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the selection in the world: a line box around every block between SelectionManager's two
 * corners. Nothing is drawn until both corners are set.
 */
public final class SelectionOutlineRenderer {
    /**
     * ARGB with full alpha in the top byte.
     */
    private static final int COLOR = 0xFFFFD24A;

    /**
     * The twelve edges of a box, as pairs of corner indices. Bit 0 of a corner index picks max X,
     * bit 1 max Y and bit 2 max Z.
     */
    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private SelectionOutlineRenderer() {
    }

    /**
     * Call once at client start; each call registers another callback, so a second call would
     * submit the box twice per frame.
     */
    public static void init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            BlockPos pos1 = SelectionManager.getPos1();
            BlockPos pos2 = SelectionManager.getPos2();
            Minecraft client = Minecraft.getInstance();
            // client.level is null when no world is loaded, so the callback stops before it reads
            // the camera.
            if (pos1 == null || pos2 == null || client.level == null) return;

            // Coordinates are relative to the camera, as the world pass draws them. The box covers
            // the corner blocks whole, so its far faces sit one block past the larger corner.
            Vec3 cam = client.gameRenderer.mainCamera().position();
            double[] min = {Math.min(pos1.getX(), pos2.getX()) - cam.x, Math.min(pos1.getY(), pos2.getY()) - cam.y, Math.min(pos1.getZ(), pos2.getZ()) - cam.z};
            // Corners (5, 64, -2) and (3, 70, 1) give min (3, 64, -2) and max (6, 71, 2) before
            // the camera is subtracted, a box of 3 by 7 by 4 blocks.
            double[] max = {Math.max(pos1.getX(), pos2.getX()) + 1 - cam.x, Math.max(pos1.getY(), pos2.getY()) + 1 - cam.y, Math.max(pos1.getZ(), pos2.getZ()) + 1 - cam.z};

            // Two vertices per edge, 24 in all, which the lines render type draws as twelve
            // separate segments.
            ctx.submitNodeCollector().submitCustomGeometry(ctx.poseStack(), RenderTypes.lines(), (pose, vertexConsumer) -> {
                for (int[] edge : EDGES) {
                    for (int corner : edge) {
                        // Each bit picks min or max on one axis: corner 5, binary 101, takes max
                        // X, min Y and max Z.
                        vertexConsumer.addVertex(
                                        (float) ((corner & 1) == 0 ? min[0] : max[0]),
                                        (float) ((corner & 2) == 0 ? min[1] : max[1]),
                                        (float) ((corner & 4) == 0 ? min[2] : max[2]))
                                .setColor(COLOR)
                                .setNormal(0.0F, 1.0F, 0.0F)
                                .setLineWidth(2.0F);
                    }
                }
            });
        });
    }
}
