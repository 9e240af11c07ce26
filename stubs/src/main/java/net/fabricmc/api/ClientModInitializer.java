// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (not part of the mod).
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
