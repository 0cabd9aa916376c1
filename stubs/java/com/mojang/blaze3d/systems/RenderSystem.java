// Stand-in for Blaze3D's RenderSystem: the stand-in host has no GPU, so these entry points throw (dead code only).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * Both getters always throw here, unlike the real RenderSystem, which returns the device and a
     * shared index buffer.
     */
    public static GpuDevice getDevice() {
        throw new UnsupportedOperationException("stand-in: no GPU device");
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        throw new UnsupportedOperationException("stand-in: no GPU index buffers");
    }

    public static final class AutoStorageIndexBuffer {
        private AutoStorageIndexBuffer() {
        }

        public GpuBuffer getBuffer(int indexCount) {
            throw new UnsupportedOperationException("stand-in: no GPU index buffers");
        }

        public VertexFormat.IndexType type() {
            throw new UnsupportedOperationException("stand-in: no GPU index buffers");
        }
    }
}
