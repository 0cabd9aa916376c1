// Stand-in for Fabric's ModMetadata: the version read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/**
 * Only getVersion exists here; Fabric's metadata also has getId and more.
 */
public interface ModMetadata {
    Version getVersion();
}
