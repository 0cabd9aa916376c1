// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player, or the console when player is null) and where.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final MinecraftServer server;

    public CommandSourceStack(ServerPlayer player, ServerLevel level, MinecraftServer server) {
        this.player = player;
        this.level = level;
        this.server = server;
    }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public ServerLevel getLevel() { return level; }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message, false);
        else server.console.accept("[console] " + message.getString());
    }

    /**
     * broadcastToOps is ignored and the message goes only to this source. When the flag is true,
     * Minecraft's version also informs other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { sendSystemMessage(message.copy().withStyle(ChatFormatting.RED)); }
}
