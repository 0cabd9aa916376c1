// Stand-in for Blaze3D's ByteBufferBuilder: native memory for vertex data; holds nothing here (dead code only).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    /**
     * Allocates nothing here, unlike the real native buffer.
     */
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
