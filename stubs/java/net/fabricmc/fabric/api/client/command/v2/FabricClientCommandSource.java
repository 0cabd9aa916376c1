// Stand-in for Fabric's FabricClientCommandSource: who ran a client command, and where its feedback goes.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Unlike Fabric's interface, this one does not extend SharedSuggestionProvider and has no world
 * getter.
 */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);

    Minecraft getClient();

    LocalPlayer getPlayer();
}
