// Stand-in for Fabric's Version: a mod version as written in fabric.mod.json.
package net.fabricmc.loader.api;

/**
 * Fabric's Version is also Comparable; this one is not.
 */
public interface Version {
    String getFriendlyString();
}
