// Stand-in for Blaze3D's MeshData: built vertex data for a GPU upload (dead code only; nothing builds one).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public abstract class MeshData implements AutoCloseable {
    public abstract DrawState drawState();

    public abstract ByteBuffer vertexBuffer();

    @Override
    public abstract void close();

    public record DrawState(int indexCount) {}
}
