// Stand-in for Minecraft's PreparedRenderType: a RenderType bound to GPU state; drawing needs a GPU (dead code only).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public record PreparedRenderType(RenderPipeline pipeline, Object outputTarget, GpuBufferSlice dynamicTransforms,
                                 Object scissorState, Object textures) {
    /**
     * This always throws UnsupportedOperationException. Minecraft's version issues the actual draw
     * call.
     */
    public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, VertexFormat.IndexType indexType,
                               int baseVertex, int firstIndex, int indexCount) {
        throw new UnsupportedOperationException("stand-in: no GPU drawing");
    }
}
