// Stand-in for Blaze3D's GpuBufferSlice: a range of a GpuBuffer (dead code only).
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {}
