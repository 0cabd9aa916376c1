/*
 * Switches the player's schematic preview on or off, stores the flag in their build state and
 * sends the preview transform to the client. The change is confirmed in chat.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.net.PreviewNetworking;
import dev.lantaria.autobuild.util.Chat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CmdPreview {
  private CmdPreview() {}

  public static int usage(CommandSourceStack src) {
    ServerPlayer p = src.getPlayer();
    if (p != null) {
      Chat.err(p, Component.literal("Usage: /autobuild preview <on|off>").withStyle(ChatFormatting.RED));
    }
    return 1;
  }

  public static int setPreviewEnabled(CommandSourceStack source, boolean enabled) {
    ServerPlayer p = source.getPlayer();
    if (p == null) {
      return 0;
    }

    // getOrCreate lets the flag be set before any schematic is loaded, so it is kept for a later
    // load.
    PlayerBuildState st = BuildStateManager.getOrCreate(p);
    st.showPreview = enabled;

    if (enabled) {
      // Restarts the particle cursor so preview drawing starts again from the beginning after
      // being off.
      st.particleCursor = 0;
    }

    // The transform packet is sent for both on and off.
    PreviewNetworking.sendPreviewTransform(p, st);
    if (enabled) {
      Chat.ok(p, Component.literal("Preview enabled."));
    } else {
      Chat.warn(p, Component.literal("Preview disabled."));
    }
    return 1;
  }
}
