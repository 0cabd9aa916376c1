// Stand-in for Fabric's KeyMappingHelper: registering a key mapping (it is already in KeyMapping's registry).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /**
     * Returns the mapping without registering it, unlike Fabric, which adds it to the game's key
     * list.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) { return mapping; }
}
