// Stand-in for Blaze3D's DefaultVertexFormat: the block vertex layout constant (dead code only).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * An empty layout here; the real BLOCK lists vertex elements.
     */
    public static final VertexFormat BLOCK = new VertexFormat();

    private DefaultVertexFormat() {
    }
}
