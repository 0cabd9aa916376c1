// Stand-in for Minecraft's WorldVersion: only the data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/**
 * Minecraft's interface also has the version name and protocol version.
 */
public interface WorldVersion {
    DataVersion dataVersion();
}
