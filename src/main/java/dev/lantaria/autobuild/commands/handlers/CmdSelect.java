/*
 * Relays selection and export commands for the command player. pos1 and pos2 set the selection
 * corners from where the player is looking, and openMenu opens the export menu, all through
 * PreviewNetworking. export reads both stored corners by player UUID and writes the region to a
 * schematic file through SelectionExporter.
 */
package dev.lantaria.autobuild.commands.handlers;

public final class CmdSelect {
  private CmdSelect() {}

  public static int pos1(net.minecraft.commands.CommandSourceStack source) {
    net.minecraft.server.level.ServerPlayer player = source.getPlayer();
    if (player == null) return 0;
    // The number picks which corner is set: 1 here, 2 in pos2.
    dev.lantaria.autobuild.net.PreviewNetworking.setSelectionPosFromLook(player, 1);
    return 1;
  }

  public static int pos2(net.minecraft.commands.CommandSourceStack source) {
    net.minecraft.server.level.ServerPlayer player = source.getPlayer();
    if (player == null) return 0;
    dev.lantaria.autobuild.net.PreviewNetworking.setSelectionPosFromLook(player, 2);
    return 1;
  }

  public static int openMenu(net.minecraft.commands.CommandSourceStack source) {
    net.minecraft.server.level.ServerPlayer player = source.getPlayer();
    if (player == null) return 0;
    dev.lantaria.autobuild.net.PreviewNetworking.openExportMenu(player);
    return 1;
  }

  public static int export(net.minecraft.commands.CommandSourceStack source, String filename) {
    try {
      // For a non-player source this throws. The catch below then reports it as an export failure.
      net.minecraft.server.level.ServerPlayer player = source.getPlayerOrException();
      net.minecraft.server.level.ServerLevel world = source.getLevel();

      var pos1 = dev.lantaria.autobuild.export.ServerSelectionState.getPos1(player.getUUID());
      var pos2 = dev.lantaria.autobuild.export.ServerSelectionState.getPos2(player.getUUID());

      // Both corners are needed. They are set through pos1 and pos2 or the selection tool.
      if (pos1 == null || pos2 == null) {
        dev.lantaria.autobuild.util.Chat.err(player, net.minecraft.network.chat.Component.literal("Set Pos1 and Pos2 first."));
        return 0;
      }

      // The file name is reported from the returned File, which may differ from the filename
      // argument.
      java.io.File file = dev.lantaria.autobuild.export.SelectionExporter.exportToSchem(world, pos1, pos2, filename, false, true);
      dev.lantaria.autobuild.util.Chat.ok(player, net.minecraft.network.chat.Component.literal("Exported: " + file.getName()));
      return 1;
    } catch (Exception e) {
      // sendFailure goes to the source, not chat, so it works even when no player was resolved. A
      // message-less exception shows as "null".
      source.sendFailure(net.minecraft.network.chat.Component.literal("Export failed: " + e.getMessage()));
      return 0;
    }
  }

}
