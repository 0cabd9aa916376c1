// Stand-in for Blaze3D's InputConstants: only the kind of input a key mapping listens to.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    /**
     * The real enum also has SCANCODE.
     */
    public enum Type {
        KEYSYM,
        MOUSE
    }
}
