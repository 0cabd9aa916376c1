// Stand-in for Fabric's ClientModInitializer: the "client" entrypoint interface the loader calls on a client.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
