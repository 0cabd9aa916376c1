/*
 * Opens the client's settings menu for the command player by sending one OpenSettingsMenuPayload
 * that holds their current build settings. If the player has no build state, fixed defaults are
 * sent instead. The paste speed field also carries a lock flag in its sign.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.payload.settings.OpenSettingsMenuPayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CmdMenu {
  private CmdMenu() {}

  public static int openMenu(CommandSourceStack src) {
    ServerPlayer player;
    try {
      // Non-player sources get a failure message on the source, not a chat message, and return 0.
      player = src.getPlayerOrException();
    } catch (Exception e) {
      src.sendFailure(Component.literal("This command can only be used by a player."));
      return 0;
    }

    // get rather than getOrCreate: opening the menu does not create build state.
    PlayerBuildState st = BuildStateManager.get(player);
  if (st != null) {
    // Prepare compact encoding: negative value indicates controls should be disabled
    int pasteEncoded = st.pastePerTick;
    if (pasteEncoded == 0) pasteEncoded = 1; // avoid zero, its sign could not carry the lock flag
    // A build counts as locked while it is pasting or paused. For example, a paused build with
    // pastePerTick 80 sends -80, and a running build with pastePerTick 0 sends -1.
    boolean locked = st.pasting || st.paused;
    pasteEncoded = locked ? -Math.abs(pasteEncoded) : Math.abs(pasteEncoded);

    ServerPlayNetworking.send(player, new OpenSettingsMenuPayload(
      st.perLayer, st.instant, pasteEncoded, st.showPreview, st.previewAfterPause, st.previewAfterStop, st.playPlacementSounds, st.requireClearArea, st.pullFromNearbyChests, st.chestPullRadius
    ));
  } else {
    // Values follow the payload's field order, including a paste speed of 80 and a chest pull
    // radius of 8. None of them is stored on the server.
    ServerPlayNetworking.send(player, new OpenSettingsMenuPayload(
      false, false, 80, true, true, true, true, false, false, 8
    ));
  }
    return 1;
  }

}
