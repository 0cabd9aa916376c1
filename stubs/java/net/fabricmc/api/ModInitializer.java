// Stand-in for Fabric's ModInitializer: the "main" entrypoint interface the loader calls at startup.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
