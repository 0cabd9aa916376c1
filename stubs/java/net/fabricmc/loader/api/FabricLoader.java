// Stand-in for Fabric's FabricLoader: the game folder and loaded mods, backed by StandinLoader.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.StandinLoader;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // Throws until StandinLoader.load has run, unlike Fabric, whose loader instance always
        // exists.
        return StandinLoader.instance();
    }

    Path getGameDir();

    Optional<ModContainer> getModContainer(String id);
}
