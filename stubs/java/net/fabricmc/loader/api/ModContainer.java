// Stand-in for Fabric's ModContainer: a loaded mod, reduced to its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Fabric's ModContainer has more methods than getMetadata.
 */
public interface ModContainer {
    ModMetadata getMetadata();
}
