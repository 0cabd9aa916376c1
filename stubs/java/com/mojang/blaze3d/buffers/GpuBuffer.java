// Stand-in for Blaze3D's GpuBuffer: a GPU-side buffer; the stand-in has no GPU, so nothing makes one (dead code only).
package com.mojang.blaze3d.buffers;

public abstract class GpuBuffer implements AutoCloseable {
    public abstract boolean isClosed();

    @Override
    public abstract void close();
}
