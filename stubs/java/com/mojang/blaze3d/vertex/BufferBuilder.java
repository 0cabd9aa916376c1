// Stand-in for Blaze3D's BufferBuilder: GPU mesh building is not rebuilt, so filling one throws (dead code only).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public class BufferBuilder {
    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
    }

    /**
     * Always throws here; the real builder writes the quad's vertices.
     */
    public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        throw new UnsupportedOperationException("stand-in: no GPU meshes");
    }

    public MeshData build() {
        throw new UnsupportedOperationException("stand-in: no GPU meshes");
    }
}
