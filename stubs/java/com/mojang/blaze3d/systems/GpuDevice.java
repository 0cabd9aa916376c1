// Stand-in for Blaze3D's GpuDevice: makes GPU buffers (dead code only; the stand-in has no device).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice {
    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);
}
