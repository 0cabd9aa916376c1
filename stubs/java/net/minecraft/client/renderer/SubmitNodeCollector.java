// Stand-in for Minecraft's SubmitNodeCollector: where world-render listeners submit geometry to be drawn later
// (the host's standin.FrameRecorder implements it and records what is submitted).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int color);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertexConsumer);
    }
}
