// Stand-in for Blaze3D's VertexFormat: an opaque vertex layout with its index types (dead code only).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum IndexType { SHORT, INT }
}
