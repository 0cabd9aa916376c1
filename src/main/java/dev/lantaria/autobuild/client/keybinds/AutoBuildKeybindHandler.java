/*
 * Polls the build-start and main-menu bindings, sending the autobuild start command once per
 * queued press and opening the overlay screen, but only while a player exists.
 */
package dev.lantaria.autobuild.client.keybinds;

import dev.lantaria.autobuild.client.menus.AutoBuildOverlayScreen;

import net.minecraft.client.Minecraft;

public final class AutoBuildKeybindHandler {
    private AutoBuildKeybindHandler() {}

    public static void handleGlobalKeys(Minecraft client) {
        if (client.player == null) {
            return;
        }

        while (AutoBuildKeybinds.startBuild.consumeClick()) {
            client.player.connection.sendCommand("autobuild start");
        }
        if (AutoBuildKeybinds.openMainMenu.consumeClick()) {
            client.setScreenAndShow(new AutoBuildOverlayScreen(null));
        }
    }
}
