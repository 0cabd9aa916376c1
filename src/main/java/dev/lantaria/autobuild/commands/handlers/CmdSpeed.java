/*
 * Sets the player's paste speed in their build state and confirms it in chat. The shown speed is
 * the stored value divided by 20.
 */
package dev.lantaria.autobuild.commands.handlers;

import dev.lantaria.autobuild.build.BuildStateManager;
import dev.lantaria.autobuild.build.PlayerBuildState;
import dev.lantaria.autobuild.util.Chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CmdSpeed {
  private CmdSpeed() {}

  public static int usage(CommandSourceStack src) {
    ServerPlayer p = src.getPlayer();
    if (p != null) {
      Chat.err(p, Component.literal("Usage: /autobuild speed <value>").withStyle(ChatFormatting.RED));
    }
    return 1;
  }

  public static int setPasteSpeed(CommandSourceStack source, int v) {
    ServerPlayer p = source.getPlayer();
    if (p == null) {
      return 0;
    }

    PlayerBuildState st = BuildStateManager.getOrCreate(p);
    // Stored as given, with no clamping. The value is read by the build code and by the settings
    // menu.
    st.pastePerTick = v;
    Chat.ok(p, Component.literal("Paste speed set to " + formatSpeed(v) + "."));
    return 1;
  }

  private static String formatSpeed(int value) {
    // Whole multiples of 20 print as integers, and everything else prints with two decimals. For
    // example, 40 gives "2 blocks/tick", 50 gives "2.50 blocks/tick" and 10 gives "0.50
    // blocks/tick".
    if (value >= 20) {
      int whole = value / 20;
      int rem = value % 20;
      if (rem == 0) {
        return whole + " blocks/tick";
      }
      return String.format(Locale.ROOT, "%.2f blocks/tick", value / 20.0d);
    }

    // Values below 20, including zero or negatives, take the decimal form: 0 gives "0.00
    // blocks/tick".
    return String.format(Locale.ROOT, "%.2f blocks/tick", value / 20.0d);
  }
}
