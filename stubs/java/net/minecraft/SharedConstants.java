// Stand-in for Minecraft's SharedConstants: only the current version, whose data version is one fixed number.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /**
     * Fixed here; Minecraft reads it from bundled version data.
     */
    private static final WorldVersion CURRENT = () -> new DataVersion(4671);

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
